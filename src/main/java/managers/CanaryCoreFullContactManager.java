/*
 * Keeps one shared cache of contact records keyed by string and clears it when the memory manager
 * signals enough memory pressure.
 */
package managers;

import java.util.concurrent.ConcurrentHashMap;

import shared.impls.CCMemoryManagerImplementation;

public class CanaryCoreFullContactManager {
    public ConcurrentHashMap<String, CCFullContact> cache = new ConcurrentHashMap<>();
    private static volatile CanaryCoreFullContactManager mInstance = null;

    public CanaryCoreFullContactManager() {
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    private static CanaryCoreFullContactManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreFullContactManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreFullContactManager();
                }
            }
        }

        return mInstance;
    }

    public static CanaryCoreFullContactManager kFullContacts() {
        return getInstance();
    }

    public void freeCache(double factor) {
        // A factor of 0.5 or more clears every entry, and anything lower clears none, e.g. 0.4
        // keeps the map intact while 0.5 empties it.
        if (factor >= 0.5) {
            cache.clear();
        }
    }
}
