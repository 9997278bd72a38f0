/*
 * Forwards path lookups to a platform file manager installed with setFileManager; until then
 * getApplicationSupportPath throws RuntimeException. The volatile field lets readers see it
 * without locking.
 */
package shared;

import shared.impls.CCFileManagerImplementation;

// CCFileManager is used to fetch platform specific locations
public class CCFileManager {
	private static volatile CCFileManagerImplementation mFileManager;

	public static String getApplicationSupportPath() {
		if (mFileManager == null) {
			throw new RuntimeException("File manager's platform is not define");
		}

		return mFileManager.getApplicationSupportPath();
	}

	public static synchronized void setFileManager(CCFileManagerImplementation fileManager) {
		mFileManager = fileManager;
	}
}
