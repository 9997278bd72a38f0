/*
 * Single-method callback receiving one primitive boolean, returning nothing.
 */
package classes.blocks;

public interface SyncCompletion {

    void call(boolean hasJustify);
}
