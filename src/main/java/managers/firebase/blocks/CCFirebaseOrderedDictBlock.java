/*
 * Single-method callback receiving a sorted concurrent map alongside an exception.
 */
package managers.firebase.blocks;

import java.util.concurrent.ConcurrentSkipListMap;

@FunctionalInterface
public interface CCFirebaseOrderedDictBlock {
    void call(ConcurrentSkipListMap dictionary, Exception exception);
}
