package io.dallelin.android.sheets;

/**
 * Single-method interface, so sheet actions can be given as lambdas.
 */
@FunctionalInterface
public interface CCBottomSheetActionBlock {

    /**
     * Callback used when a bottom sheet action is tapped
     */
    void call();
}
