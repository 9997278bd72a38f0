// Stand-in for androidx.recyclerview.selection.SelectionTracker: an in-memory selection of item keys. The
// predicate decides which keys and positions may change state; observers hear of every change and the
// adapter rebinds the changed rows. A long press on an item selects it; while a selection exists, a tap
// on an item toggles it instead of clicking the row. A full data-set change refreshes the selection and
// drops keys the key provider no longer finds.
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class SelectionTracker<K> {
    private static final String SELECTION_CHANGED_MARKER = "Selection-Changed";

    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final SelectionPredicate<K> predicate;
    private final LinkedHashSet<K> selected = new LinkedHashSet<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();
    private boolean gestureHandled;

    private SelectionTracker(RecyclerView recyclerView, ItemKeyProvider<K> keyProvider, ItemDetailsLookup<K> detailsLookup, SelectionPredicate<K> predicate) {
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.predicate = predicate;
        recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refresh();
            }
        });
        // Only long press and tap are recognised here; the library's tracker also offers mouse
        // band selection and dragging to extend a selection, which this stub does not.
        GestureDetector gestures = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                gestureHandled = setItemState(detailsLookup.getItemDetails(e), true);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ItemDetailsLookup.ItemDetails<K> item = detailsLookup.getItemDetails(e);
                gestureHandled = !selected.isEmpty() && item != null && setItemState(item, !isSelected(item.getSelectionKey()));
                return gestureHandled;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    gestureHandled = false;
                }
                gestures.onTouchEvent(e);
                return gestureHandled;
            }
        });
    }

    private boolean setItemState(ItemDetailsLookup.ItemDetails<K> item, boolean state) {
        if (item == null || item.getSelectionKey() == null || !predicate.canSetStateAtPosition(item.getPosition(), state)) {
            return false;
        }
        return state ? select(item.getSelectionKey()) : setItemsSelected(Collections.singletonList(item.getSelectionKey()), false);
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    /**
     * This stub returns a copy taken at call time, so later changes do not show in it, whereas the
     * library documents its Selection as a live view of the current selection.
     */
    public Selection<K> getSelection() {
        return new Selection<>(selected);
    }

    public boolean isSelected(K key) {
        return selected.contains(key);
    }

    public boolean select(K key) {
        if (selected.contains(key) || !predicate.canSetStateForKey(key, true)) {
            return false;
        }
        if (!predicate.canSelectMultiple()) {
            clearSelection();
        }
        selected.add(key);
        itemStateChanged(key, true);
        selectionChanged();
        return true;
    }

    public boolean setItemsSelected(Iterable<K> keys, boolean selected) {
        boolean changed = false;
        for (K key : keys) {
            if (this.selected.contains(key) != selected && predicate.canSetStateForKey(key, selected)) {
                if (selected) {
                    this.selected.add(key);
                } else {
                    this.selected.remove(key);
                }
                itemStateChanged(key, selected);
                changed = true;
            }
        }
        if (changed) {
            selectionChanged();
        }
        return changed;
    }

    public boolean clearSelection() {
        if (selected.isEmpty()) {
            return false;
        }
        return setItemsSelected(new ArrayList<>(selected), false);
    }

    private void refresh() {
        for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
            observer.onSelectionRefresh();
        }
        List<K> gone = new ArrayList<>();
        for (K key : selected) {
            if (keyProvider.getPosition(key) == RecyclerView.NO_POSITION) {
                gone.add(key);
            }
        }
        setItemsSelected(gone, false);
    }

    private void itemStateChanged(K key, boolean state) {
        for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
            observer.onItemStateChanged(key, state);
        }
        int position = keyProvider.getPosition(key);
        if (position != RecyclerView.NO_POSITION) {
            recyclerView.post(() -> recyclerView.getAdapter().notifyItemChanged(position, SELECTION_CHANGED_MARKER));
        }
    }

    private void selectionChanged() {
        for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
            observer.onSelectionChanged();
        }
    }

    public static final class Builder<K> {
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private SelectionPredicate<K> predicate = new SelectionPredicate<K>() {
            @Override
            public boolean canSetStateForKey(K key, boolean nextState) {
                return true;
            }

            @Override
            public boolean canSetStateAtPosition(int position, boolean nextState) {
                return true;
            }

            @Override
            public boolean canSelectMultiple() {
                return true;
            }
        };

        /**
         * The selectionId and storage arguments are ignored, so nothing is saved or restored with
         * instance state; the library's Builder rejects a null or blank selectionId and uses the
         * storage strategy to save and restore the selection.
         */
        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider, ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(recyclerView, keyProvider, detailsLookup, predicate);
        }
    }

    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(K key, boolean selected) {
        }

        public void onSelectionRefresh() {
        }

        public void onSelectionChanged() {
        }
    }
}
