/*
 * Shows the search scopes as a list: a localized "All" entry followed by each enabled account
 * session, with the selected one highlighted. The list is only filled when there are at least two
 * enabled accounts. A sessionSearchChanged notification carries the newly selected position. The
 * observer moves currPosition into prevPosition, rebuilds the list and resubmits it. The diff
 * callback then reports the rows at both positions as changed, so they rebind and repaint their
 * selected state. Tapping a row hands the item and its position to the ItemClickListener.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import io.dallelin.android.R;
import io.dallelin.android.holders.SearchSessionViewHolder;
import io.dallelin.android.listeners.ItemClickListener;

import java.util.ArrayList;
import java.util.Observer;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreNotificationService;

import objects.CCNullSafety;
import objects.CCSession;

import shared.CCLocalizationManager;

public class SearchSessionAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //-------------------------------------------------
    // region DiffUtil Stuff
    //-------------------------------------------------

    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {

        // Identity is plain equals, so the "All" string and each session object keep their row
        // across resubmissions.
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }

        // Decides which rows rebind after a selection change, using currPosition and prevPosition,
        // which the observer updates before it submits the new list.
        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull  Object newItem) {

            //--------------
            // if click on the same value
            if (currPosition == prevPosition) {

                // Selecting the row that is already selected reports every row unchanged, so
                // nothing rebinds.
                return true;
            }

            // An item found at neither the current nor the previous selected position of listItems
            // is compared by equals; an item found at either is reported changed so
            // onBindViewHolder redraws it. For example, when the selection moves from 1 to 2, only
            // the items at 1 and 2 of listItems rebind.
            if (!CCNullSafety.nullSafeEquals(CCNullSafety.<Object>getList(listItems,currPosition),oldItem) &&
                    !CCNullSafety.nullSafeEquals(CCNullSafety.<Object>getList(listItems,prevPosition),oldItem))  {
                return oldItem.equals(newItem);
            } else {

                return false;
            }
        }
    };

    /**
     * Holds the shown list; getItemCount, binding and click handling all read its current list.
     */
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    //endregion

    //-------------------------------------------------
    // region data
    //-------------------------------------------------

    private ArrayList listItems;
    /**
     * Created and registered on each attach; onDetachedFromRecyclerView removes this same
     * instance.
     */
    private Observer observer;
    /**
     * Selected position, starting at 0, which is the "All" entry; onBindViewHolder highlights the
     * row at this position.
     */
    private int currPosition;
    /**
     * Selection before the latest change, read only by the diff callback so the old row can be
     * un-highlighted.
     */
    private int prevPosition;

    //endregion


    //-------------------------------------------------
    // region vars
    //-------------------------------------------------

    private ItemClickListener listener;

    //endregion

    //-------------------------------------------------
    // region Init and misc
    //-------------------------------------------------

    public SearchSessionAdapter(ItemClickListener listener) {

        this.listener = listener;
        // Built once here and also used by the diff callback to look up the items at the selected
        // positions.
        listItems = new ArrayList();
        listItems.add(CCLocalizationManager.STR(R.string.All));
        listItems.addAll(CanaryCoreAccountsManager.kAccounts().enabledAccounts());

        // "All" plus at least two accounts are required; with a single account the size is 2,
        // nothing is submitted and the adapter stays empty.
        if (listItems.size() > 2) {

            submitList(listItems);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        //-------------
        // Subscribe to session search changes
        observer = (observable, data) -> Executor.executeOnMainThread(() -> {

            // refresh RecyclerView to set the background colors (selected)
            prevPosition = currPosition;
            // The notification payload must be an Integer position; any other payload throws
            // ClassCastException on the cast.
            currPosition = (int)data;

            //--------------
            // Refreshing the accounts so we can update the new one added.

            ArrayList tempList = new ArrayList();
            tempList.add(CCLocalizationManager.STR(R.string.All));
            // Rebuilt on every notification so that newly enabled accounts appear.
            tempList.addAll(CanaryCoreAccountsManager.kAccounts().enabledAccounts());

            // Uses the same threshold as the constructor, but when there are too few accounts it
            // leaves the previous list showing rather than clearing it.
            if (tempList.size() > 2) {

                submitList(tempList);
            }
        });

        // The observer runs only while attached, so selection changes that happen while detached
        // are not tracked.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.sessionSearchChanged, observer);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

        //--------------
        // Remove Listener

        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.sessionSearchChanged, observer);

        super.onDetachedFromRecyclerView(recyclerView);

    }

    //endregion

    //-------------------------------------------------
    // region Adapter contracts
    //-------------------------------------------------

    @Override
    public int getItemCount() {

        // Counts the differ's current list, so the count stays 0 until a list with more than two
        // entries has been submitted.
        return mDiffer.getCurrentList().size();
    }

    /** Gets the view type for this item
     *
     * @param position position
     * @return type
     */
    @Override
    public int getItemViewType(int position) {
        // Every row uses the search-session layout, so the only type is 0.
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //----------------
        // create view holder

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_search_session, parent, false);

        // Each row is created from the search-session layout, inflated without being attached to
        // the parent.
        return new SearchSessionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        //---------------
        // Bind to data

        boolean selected = currPosition == position ? true : false;

        // The "All" entry is a String and is shown as is; every other entry is cast to CCSession
        // and shown by its sessionName.
        if (mDiffer.getCurrentList().get(position) instanceof String) {

            ((SearchSessionViewHolder) holder ).setSession((String) mDiffer.getCurrentList().get(position), selected);

        } else {

            ((SearchSessionViewHolder) holder ).setSession(((CCSession) mDiffer.getCurrentList().get(position)).sessionName(), selected);
        }

        // The click listener is replaced on each bind and captures the position the row had when
        // it was bound.
        holder.itemView.setOnClickListener( v -> {

            // Fetches the item through CCNullSafety.getList at that position and passes it with
            // the position to the listener.
            listener.call(CCNullSafety.getList(mDiffer.getCurrentList(),position),position);
        });

    }

    //endregion

    //-------------------------------------------------
    // region Refresh Data
    //-------------------------------------------------

    /** Refresh sessions
     *
     */
    public void refresh() {

        //---------------
        // Set sessions

        ArrayList tempList = new ArrayList();
        // Rebuilt from the accounts manager on every call, in the same order as in the
        // constructor: "All" first, then the enabled accounts.
        tempList.add(CCLocalizationManager.STR(R.string.All));
        tempList.addAll(CanaryCoreAccountsManager.kAccounts().enabledAccounts());

        // Unlike the observer, refresh clears the list when there are too few accounts, hiding
        // every row.
        if (tempList.size() > 2) {

            submitList(tempList);

        } else {

            submitList(new ArrayList());
        }
    }

    //endregion
    /** Submits the list to the async differ
     *
     * @param currentList
     */
    public void submitList(ArrayList currentList){
        // Replaces the shown list through the differ; both the constructor and refresh route
        // through here.
        mDiffer.submitList(currentList);
    }
}
