/*
 * Declares a contract for objects that hold an outline-node list and accept a replacement list.
 */
package io.dallelin.android.models.blocks;

import classes.CCOutlineNode;

import java.util.List;

public interface CCFolderListUpdateBlock {

    // accessors
    List<CCOutlineNode> getList();

    // mutators
    void submitList(List<CCOutlineNode> newList);
}
