/*
 * A callback interface whose single method receives two boolean results.
 */
package shared.impls;

public interface CCPurchaseSearchCompletionBlock {
    public void call(boolean first, boolean second);
}
