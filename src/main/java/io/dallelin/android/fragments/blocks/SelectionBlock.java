/*
 * Functional interface whose call receives a selected folder and a boxed Boolean success flag that
 * can be null.
 */
package io.dallelin.android.fragments.blocks;

import objects.CCFolder;

@FunctionalInterface
public interface SelectionBlock {
    public abstract void call(CCFolder selected, Boolean success);
}
