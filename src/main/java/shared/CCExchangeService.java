/*
 * Holds a platform exchange service that must be installed with setService before getService is
 * called, or getService throws.
 */
package shared;

import shared.impls.CCExchangeServiceImplementation;

// CCExchangeService holds the platform's exchange service
public class CCExchangeService {
	private static volatile CCExchangeServiceImplementation mInstance;

	private static CCExchangeServiceImplementation getInstance() {
		if (mInstance == null) {
			throw new RuntimeException("CCExchangeService's platform has not been define!!");
		}

		return mInstance;
	}

	public static CCExchangeServiceImplementation getService(boolean create) {
		return getInstance().getService(create);
	}

	public static void setService(CCExchangeServiceImplementation service) {
		mInstance = service;
	}

	/**
	 * Sets nothing; it only reports true while no service has been installed yet.
	 */
	public static boolean setServiceIfNeeded() {
		return mInstance == null;
	}
}
