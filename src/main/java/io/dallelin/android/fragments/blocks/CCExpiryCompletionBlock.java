/*
 * Declares a single callback that receives a long timestamp.
 */
package io.dallelin.android.fragments.blocks;

public interface CCExpiryCompletionBlock {
    public abstract void call(long timestamp);
}
