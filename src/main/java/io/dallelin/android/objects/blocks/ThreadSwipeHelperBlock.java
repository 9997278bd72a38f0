/*
 * Callbacks: fetch item by position, remove object, refresh, set swiping state.
 */
package io.dallelin.android.objects.blocks;

public interface ThreadSwipeHelperBlock {

    Object getItem(int position);

    void removeItem(Object object);

    void refresh();

    void setSwiping(boolean state);
}
