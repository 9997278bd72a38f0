/*
 * Gives static access to a platform LevelDB implementation fetched lazily from CCFactoryManager
 * under "CCLevelDB"; open, destroy and getAbsolutePath all delegate to it and let its exceptions
 * propagate.
 */
package shared;

import shared.impls.CCLevelDBImplementation;

public class CCLevelDB {
	private static CCLevelDBImplementation mdbFactory = null;

	public static void destroy(String location) throws Exception {
		getDBFactory().destroy(location);
	}

	public static String getAbsolutePath() {
		return getDBFactory().getAbsolutePath();
	}

	private static CCLevelDBImplementation getDBFactory() {
		if (mdbFactory == null) {
			// A second null check under the lock keeps concurrent first callers from fetching
			// twice.
			synchronized (CCLevelDBImplementation.class) {
				if (mdbFactory == null) {
					// mdbFactory is created by the platform's factory
					mdbFactory =
							(CCLevelDBImplementation) CCFactoryManager
									.kFactory()
									.getInstance("CCLevelDB");
				}
			}
		}

		return mdbFactory;
	}

	public static CCLevelDBImplementation open(String location) throws Exception {
		return getDBFactory().open(location);
	}
}
