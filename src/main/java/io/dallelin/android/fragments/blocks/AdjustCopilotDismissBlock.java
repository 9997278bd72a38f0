/*
 * Declares a single no-argument callback, onDismiss, for dismissal notifications.
 */
package io.dallelin.android.fragments.blocks;

public interface AdjustCopilotDismissBlock {
    public abstract void onDismiss();
}
