package shared.impls;

import shared.CCFactoryManager;

/**
 * CanaryCoreWidgetManagerImplementation.java
 *
 * Description:
 *
 * This manager allows widgets to show the correct state of the application in the OS.
 *
 */
public class CanaryCoreWidgetManagerImplementation {

    //Instance of this singleton
    private static volatile CanaryCoreWidgetManagerImplementation mInstance = null;

    //Get a thread safe instance of WidgetManager for system
    private static CanaryCoreWidgetManagerImplementation getInstance() {
        // Double-checked locking. volatile makes other threads see the instance only after it is
        // fully assigned.
        if (mInstance == null) {
            synchronized (CanaryCoreWidgetManagerImplementation.class) {
                if (mInstance == null) {
                    // The instance comes from the factory under "kWidgets" and must be of this
                    // type, or the cast throws. A null result is retried on the next call.
                    mInstance = (CanaryCoreWidgetManagerImplementation)CCFactoryManager.kFactory().getInstance("kWidgets");
                }
            }
        }
        return mInstance;
    }

    /*
    *  The shared instance of CanaryCoreWidgetManagerImplementation
    */
    public static CanaryCoreWidgetManagerImplementation kWidgets() {
        return getInstance();
    }

    /**
     * Saves the accounts for widgets
     */
    public void saveAccounts() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Saves the threads for widgets
     */
    public void saveThreads() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Saves the current thread state to be used with
     * widgets when a notification comes in
     *
     * @param accountGID Account to be used.
     * @param sender Sender to be used
     * @param subject Subject to be used.
     * @param date date to be used.
     */
    public void saveThreadFromNotification(String accountGID, String sender, String subject, long date) {
        throw new RuntimeException("Stub!!");
    }
}
