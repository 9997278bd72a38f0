/*
 * Adjust-copilot callbacks: an operation press or a redraft press, a dismiss request, and
 * registration of a dismiss block.
 */
package io.dallelin.android.fragments.blocks;

public interface CCCopilotAdjustDelegate {
    /**
     * The operation is typed as Object, so implementations must cast it themselves.
     */
    public abstract void didPressAdjustOperation(Object operationString);
    public abstract void didPressRedraft();
    public abstract void dismissAdjustCopilot();
    public abstract void onAdjustCopilotDismiss(AdjustCopilotDismissBlock block);
}
