/*
 * Three callbacks: set a title string, plus two boolean flag setters.
 */
package io.dallelin.android.objects.blocks;

public interface MultiSelectionBlock {

    void updateTitle(String string);
    void setEditing(boolean state);
    void setSelectAll(boolean state);
}
