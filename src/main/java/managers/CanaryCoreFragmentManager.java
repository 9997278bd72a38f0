/*
 * Holds any object in a process-wide map under a random UUID key, so code can pass an object along
 * by handing over only its key string.
 */
package managers;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CanaryCoreFragmentManager {
    private static volatile CanaryCoreFragmentManager mInstance = null;
    ConcurrentHashMap cache = new ConcurrentHashMap();

    CanaryCoreFragmentManager() {}

    private static CanaryCoreFragmentManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreFragmentManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreFragmentManager();
                }
            }
        }

        return mInstance;
    }

    public static CanaryCoreFragmentManager kFragment() {
        return getInstance();
    }

    public Object get(String key) {
        return cache.get(key);
    }

    /**
     * Each put gets a fresh random key, so storing the same object twice creates two entries; an
     * entry stays until remove is called with its key.
     */
    public String put(Object obj) {
        String key = UUID.randomUUID().toString();
        cache.put(key, obj);
        return key;
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
