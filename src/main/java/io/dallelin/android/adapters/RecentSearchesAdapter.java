/*
 * Shows the user's recent search strings in a RecyclerView with a single row type, newest first.
 * While attached to a RecyclerView, the adapter listens for the last-view-data-refresh
 * notification and then, on the main thread, rebuilds its list from the search manager's recent
 * searches. AsyncListDiffer computes the changes against the shown list and dispatches them back
 * to this adapter. Row count and binding both read the differ's current list, so they always agree
 * with the last list it applied. The ItemClickListener given at construction is passed to every
 * bound holder.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import io.dallelin.android.R;
import io.dallelin.android.holders.RecentSearchViewHolder;
import io.dallelin.android.listeners.ItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Observer;

import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSearchManager;

public class RecentSearchesAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //-------------------------------------------------
    // region DiffUtil Stuff
    //-------------------------------------------------

    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {

        // Rows are matched only by equals, so two search strings are the same row exactly when
        // their text is equal; no stable ids are involved.
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {

            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull  Object newItem) {
            // Identity and contents use the same test, so a row is never reported as changed, only
            // as inserted, removed or moved.
            return oldItem.equals(newItem);
        }

    };

    /**
     * Holds the list actually shown; refresh and submitList both feed it, and when submissions
     * overlap only the latest one is applied.
     */
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    //endregion

    //-------------------------------------------------
    // region data
    //-------------------------------------------------

    private Observer observer;

    //endregion

    //-------------------------------------------------
    // region vars
    //-------------------------------------------------

    private Context context;
    /**
     * Handed unchanged to each RecentSearchViewHolder in onBindViewHolder.
     */
    private ItemClickListener listener;

    //endregion

    //-------------------------------------------------
    // region Init and misc
    //-------------------------------------------------

    public RecentSearchesAdapter(Context context, ItemClickListener listener) {

        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        //--------------
        // Subscribe

        WeakReference ref = new WeakReference(this);
        // The lambda keeps only a WeakReference to the adapter, so the notification service's
        // observer does not hold the adapter strongly; refresh is hopped to the main thread
        // because the differ's submitList is meant to be called there.
        observer = (observable, arg) -> Executor.executeOnMainThread(() -> ((RecentSearchesAdapter)ref.get()).refresh());
        // A new observer is created and registered on each attach and replaces the field, so every
        // attach must be paired with a detach that removes that same instance.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, observer);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

        //--------------
        // Remove Listener

        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, observer);

        super.onDetachedFromRecyclerView(recyclerView);

    }

    //endregion

    //-------------------------------------------------
    // region Adapter contracts
    //-------------------------------------------------

    @Override
    public int getItemCount() {

        // Counts the differ's current list, not a pending one, so the count matches the updates
        // already dispatched.
        return mDiffer.getCurrentList().size();
    }

    /** Gets the view type for this item
     *
     * @param position position
     * @return type
     */
    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so every position reports type 0.
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //----------------
        // create view holder

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_recent_search, parent, false);

        // Each row inflates the recent-search layout without attaching it; RecyclerView attaches
        // it itself.
        return new RecentSearchViewHolder(view);
    }

    /**
     * A null entry is left unbound; every other entry is cast to String, so the list must hold
     * only strings.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        //---------------
        // Bind to data

        if (holder instanceof RecentSearchViewHolder && mDiffer.getCurrentList().get(position) != null) {
            ((RecentSearchViewHolder) holder ).updateWithSearch((String) mDiffer.getCurrentList().get(position),listener);
        }
    }

    //endregion

    //-------------------------------------------------
    // region Refresh Data
    // Written to be used with notifications
    //-------------------------------------------------

    /** Refresh recent searches
     *
     */
    public void refresh() {

        //---------------
        // Set recent searches

        LinkedHashSet recents = CanaryCoreSearchManager.kSearcher().getRecentSearches();
        // The set is copied into a list so it can be reordered; a LinkedHashSet keeps insertion
        // order, so searches "a", "b", "c" made in that order show as "c", "b", "a" after
        // reversing.
        ArrayList recentsList = new ArrayList(recents);
        Collections.reverse(recentsList); // reversing so last is at top

        // A fresh list object is submitted each time, and the differ compares it with the current
        // one by equals.
        mDiffer.submitList((recentsList));
    }

    //endregion

    /** Submits the list to the async differ
     *
     * @param currentList
     */
    public void submitList(ArrayList currentList){
        // Shows any caller-supplied list instead of the manager's recents; binding still casts
        // each entry to String.
        mDiffer.submitList(currentList);
    }
}
