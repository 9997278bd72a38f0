/*
 * No-argument callback, held as the block field of each CCAlertAction.
 */
package managers.pgp.blocks;

public interface CCAlertCallbackBlock {
    void call();
}
