/*
 * Callback for an item selection, passing the item and its position.
 */
package io.dallelin.android.listeners;

public interface ItemClickListener {
    public void call(Object o, int index);
}
