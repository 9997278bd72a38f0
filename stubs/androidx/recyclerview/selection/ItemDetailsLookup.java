// Stand-in for androidx.recyclerview.selection.ItemDetailsLookup: finds the item under a touch (written
// by the app); the tracker uses it for long-press and tap selection.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
