/*
 * Hosts a nested list of recent searches inside one row of an outer list. A flexbox layout manager
 * lets the entries wrap across lines. Each holder owns its own adapter; callers push data through
 * updateWithSearches and ask for a redraw through refresh. getItemDetails exposes this row's
 * position to a selection tracker.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import io.dallelin.android.adapters.RecentSearchesAdapter;
import io.dallelin.android.databinding.ViewHolderRecentSearchesBinding;
import io.dallelin.android.listeners.ItemClickListener;

import java.util.ArrayList;

public class RecentSearchesViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderRecentSearchesBinding outlets;
    public RecentSearchesAdapter adapter;

    public RecentSearchesViewHolder(@NonNull View itemView, Context context, ItemClickListener itemClickListener) {
        super(itemView);

        this.outlets = ViewHolderRecentSearchesBinding.bind(itemView);

        // The outer list's click listener is handed to this row's adapter.
        this.adapter = new RecentSearchesAdapter(context, itemClickListener);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        // Row direction, start justification and wrapping make entries flow left to right and
        // start a new line when a row is full.
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);

        outlets.recyclerView.setLayoutManager(flexboxLayoutManager);

        outlets.recyclerView.setAdapter(adapter);
    }

    public ItemDetailsLookup.ItemDetails getItemDetails() {
        return new ItemDetailsLookup.ItemDetails() {
            @Override
            public int getPosition() {
                // getAdapterPosition is read on each call, so it gives the outer adapter's current
                // position rather than the one at bind time.
                return getAdapterPosition();
            }

            @Override
            public String getSelectionKey() {
                return "";
            }
        };
    }

    public void refresh() {
        adapter.refresh();
    }

    public void updateWithSearches(ArrayList<String> arrayList) {
        adapter.submitList(arrayList);
    }
}
