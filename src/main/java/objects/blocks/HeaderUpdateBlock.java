/*
 * Functional callback receiving a CCThread and a boolean cached flag.
 */
package objects.blocks;

import objects.CCThread;

@FunctionalInterface
public interface HeaderUpdateBlock {

    void call(CCThread thread, boolean cached);
}
