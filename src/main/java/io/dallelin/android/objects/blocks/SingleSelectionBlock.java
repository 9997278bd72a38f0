/*
 * Callback interface reporting one selection position as a long value.
 */
package io.dallelin.android.objects.blocks;

public interface SingleSelectionBlock {

    void updateSelection(long position);
}
