/*
 * Single-method callback receiving one int index, returning nothing.
 */
package classes.blocks;

public interface EnumerateIndexesBlock {
    public void call(int idx);
}
