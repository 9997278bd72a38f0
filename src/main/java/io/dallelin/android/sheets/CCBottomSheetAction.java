/*
 * Pairs a title with the block to run when it is chosen; equality compares titles only, which lets
 * the sheet's contains check reject a repeated title.
 */
package io.dallelin.android.sheets;

class CCBottomSheetAction {

    String title;
    CCBottomSheetActionBlock actionBlock;

    public CCBottomSheetAction(String title, CCBottomSheetActionBlock actionBlock) {
        this.title = title;
        this.actionBlock = actionBlock;
    }

    // Public Methods

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CCBottomSheetAction)) {
            return false;
        }
        else {
            return title.equals(((CCBottomSheetAction) obj).title);
        }
    }
}
