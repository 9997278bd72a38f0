/*
 * Returns one shared drawing manager implementation through kTimer. It is created on first use by
 * asking the factory for the "kTimer" key, with double-checked locking on a volatile field.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCDrawingManagerImplementation;

public class CanaryCoreDrawingManager {

    private static volatile CCDrawingManagerImplementation mInstance;

    private static CCDrawingManagerImplementation getInstance() {
        if (mInstance == null) {
            synchronized (CCDrawingManagerImplementation.class) {
                if (mInstance == null) {
                   // The factory key is "kTimer", and the result is cast to the drawing
                   // implementation type.
                   mInstance = (CCDrawingManagerImplementation)CCFactoryManager.kFactory().getInstance("kTimer");
                }
            }
        }
        return mInstance;
    }

    public static CCDrawingManagerImplementation kTimer() { return getInstance(); }
}
