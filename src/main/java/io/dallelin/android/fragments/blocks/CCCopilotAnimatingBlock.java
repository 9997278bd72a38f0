/*
 * Declares a single no-argument start callback with no result.
 */
package io.dallelin.android.fragments.blocks;

public interface CCCopilotAnimatingBlock {

    public abstract void start();

}
