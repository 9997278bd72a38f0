/*
 * Single-method callback taking a primitive long and returning nothing.
 */
package classes.blocks;

public interface FolderSearcIndexEnumerateBlock {
    void call(long uid);
}
