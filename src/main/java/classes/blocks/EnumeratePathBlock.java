/*
 * Functional callback handed an IndexPath, with no return value.
 */
package classes.blocks;

import classes.IndexPath;

@FunctionalInterface
public interface EnumeratePathBlock {
    public void call(IndexPath path);
}
