/*
 * Callback that receives a single boolean result.
 */
package shared.blocks;

public interface CCHasPurchasedCompletionBlock {
    void call(boolean response);
}
