/*
 * Functional callback with no arguments and no result.
 */
package shared.blocks;

@FunctionalInterface
public interface SavePurchasesBlock {
    void call();
}
