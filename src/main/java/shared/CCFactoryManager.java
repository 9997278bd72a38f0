/*
 * Holds the platform factory that the other shared accessors query for their implementations;
 * setFactory must run before any of them.
 */
package shared;

import shared.impls.CCFactoryManagerImplementation;

public class CCFactoryManager {
	private static CCFactoryManagerImplementation mInstance;

	public static CCFactoryManagerImplementation kFactory() {
		if (mInstance == null) {
			throw new RuntimeException("CCFactoryManager's platform has not been defined!!");
		}

		return mInstance;
	}

	public static synchronized void setFactory(CCFactoryManagerImplementation factory) {
		mInstance = factory;
	}
}
