/*
 * Single-method callback receiving a concurrent map with string keys and values of any type.
 */
package managers.firebase.blocks;

import java.util.concurrent.ConcurrentHashMap;

@FunctionalInterface
public interface CCFirebaseDictBlock {
    void call(ConcurrentHashMap<String, ?> dictionary);
}
