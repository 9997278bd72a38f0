/*
 * Declares a single no-argument complete callback, used as a generation completion block.
 */
package io.dallelin.android.fragments.blocks;

public interface CCCopilotGenerateCompleteBlock {
    public abstract void complete();
}
