/*
 * Lazily fetches the alert dialog implementation from the factory under the key "kDialog", casts
 * it, and caches it in a volatile field using double-checked locking, so every later kDialog call
 * returns the same object.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCAlertDialogManagerImplementation;

public class CanaryCoreAlertDialogManager {
    private static volatile CCAlertDialogManagerImplementation   mDialogManager;
    public static CCAlertDialogManagerImplementation getInstance() {
        if (mDialogManager == null) synchronized (CCAlertDialogManagerImplementation.class) { if (mDialogManager == null) mDialogManager = (CCAlertDialogManagerImplementation) CCFactoryManager.kFactory().getInstance("kDialog"); } return mDialogManager;
    }
    public static   CCAlertDialogManagerImplementation kDialog() { return getInstance(); }
}
