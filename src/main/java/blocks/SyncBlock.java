/*
 * Callback interface with a single method that takes no arguments and returns nothing.
 */
package blocks;

public interface SyncBlock {
    void call();
}
