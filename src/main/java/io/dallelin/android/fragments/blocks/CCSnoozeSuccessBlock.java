/*
 * Functional interface whose call receives a primitive boolean success flag.
 */
package io.dallelin.android.fragments.blocks;

@FunctionalInterface
public interface CCSnoozeSuccessBlock {
    public abstract void call(boolean success);
}
