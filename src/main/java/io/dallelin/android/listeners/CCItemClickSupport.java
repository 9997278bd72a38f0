/*
 * Registers one shared View.OnClickListener on every row view of a RecyclerView and turns a click
 * into the row's adapter position before calling the app's listener. Instances live in a static
 * map keyed by the list. The constructor covers rows already shown and an attach listener covers
 * rows added later; removeFrom undoes both and forgets the list.
 */
package io.dallelin.android.listeners;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Delivers row taps of a RecyclerView to one listener, with the row's adapter position. Each
 * list has at most one instance: addTo returns the attached one, removeFrom detaches it.
 */
public class CCItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    /**
     * Shared by all lists; addTo and removeFrom are synchronized on the class, so lookups and
     * changes to the map don't interleave.
     */
    private static final Map<RecyclerView, CCItemClickSupport> attached = new WeakHashMap<>();

    private final RecyclerView recyclerView;
    /**
     * Null until setOnItemClickListener is called, and while null, taps are ignored. Calling the
     * setter again replaces the listener.
     */
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener == null) {
                return;
            }
            // The view is always a direct child of the list, because the listener is only put on
            // its children, so it has a holder.
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
            // The adapter position counts pending adapter changes, so it matches the data the
            // listener will look up.
            int position = holder.getAdapterPosition();
            // A row that is being removed has no position and is ignored.
            if (position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            // Recycled rows are attached again and get the listener each time.
            view.setOnClickListener(onClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
        }
    };

    private CCItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Rows already on screen get the listener now, later ones as they attach.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(onClickListener);
        }
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Calling addTo twice on one list returns the same instance, so rows never get two supports.
     */
    public static synchronized CCItemClickSupport addTo(RecyclerView view) {
        CCItemClickSupport support = attached.get(view);
        if (support == null) {
            support = new CCItemClickSupport(view);
            attached.put(view, support);
        }
        return support;
    }

    public static synchronized CCItemClickSupport removeFrom(RecyclerView view) {
        CCItemClickSupport support = attached.remove(view);
        if (support != null) {
            // Stops covering new rows first, then clears the click listener of the rows now on
            // screen. Returns null if the list had no support.
            view.removeOnChildAttachStateChangeListener(support.attachListener);
            for (int i = 0; i < view.getChildCount(); i++) {
                view.getChildAt(i).setOnClickListener(null);
            }
        }
        return support;
    }

    public CCItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }
}
