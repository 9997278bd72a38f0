/*
 * Functional callback receiving an int index paired with a CCThread.
 */
package objects.blocks;

import objects.CCThread;

@FunctionalInterface
public interface CCThreadSnapshotEnumerationBlock {

    void call(int index, CCThread thread);
}
