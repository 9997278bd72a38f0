/*
 * Declares a single callback that receives the string an adjustment was made with.
 */
package io.dallelin.android.fragments.blocks;

public interface CCCopilotOperationString {
    public abstract void call(String adjustedWith);
}
