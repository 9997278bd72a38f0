/*
 * Listener notified with the updated map of a user's root data.
 */
package shared.impls.blocks;

import java.util.concurrent.ConcurrentHashMap;

public interface CCFirestoreDelegate {
    void userRootDictionaryUpdated(ConcurrentHashMap<String, Object> dict); 
}
