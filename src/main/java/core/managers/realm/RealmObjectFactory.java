/*
 * Caches one weakly held instance per class, creating it reflectively when missing.
 */
package core.managers.realm;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class RealmObjectFactory {

    private static ConcurrentHashMap<Class,WeakReference> realmObjs = new ConcurrentHashMap<Class, WeakReference>() ;

    /**
     * Returns the cached instance while it is still reachable; otherwise creates one through the
     * no-arg constructor and caches it. If reflection fails, the fallback argument is returned and
     * nothing is cached.
     */
    public static synchronized <T> T getRLMObj(Class<T> rlmT, T type) {
        if(realmObjs.containsKey(rlmT) && realmObjs.get(rlmT).get() !=null) {
            return (T) realmObjs.get(rlmT).get();

        }

        T object = null;
        try {
            object = rlmT.newInstance();
            realmObjs.put(rlmT,new WeakReference(object));
        } catch (IllegalAccessException e) {
            return type;
        } catch (InstantiationException e) {
            return type;
        }
        return object;
    }
}
