/*
 * Hosts a nested horizontal list of attachments inside one search-result row. The constructor
 * creates the row's own adapter and starts with a single-row horizontal grid.
 * updateWithAttachments switches between that layout and a two-row staggered grid by attachment
 * count, then submits the list to the adapter. getItemDetails exposes this row to the RecyclerView
 * selection library.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.dallelin.android.adapters.NewSearchAttachmentsAdapter;
import io.dallelin.android.databinding.ViewHolderNewSearchAttachmentsBinding;

import java.util.ArrayList;

import objects.attachments.CCAttachment;

public class NewSearchAttachmentsViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderNewSearchAttachmentsBinding outlets;
    public NewSearchAttachmentsAdapter adapter;
    public Context context;

    public NewSearchAttachmentsViewHolder(@NonNull View itemView, Context context) {
        super(itemView);
        outlets = ViewHolderNewSearchAttachmentsBinding.bind(itemView);

        this.context = context;
        // Each holder creates its own adapter for its nested list.
        adapter = new NewSearchAttachmentsAdapter(this.context);

        outlets.recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        outlets.recyclerView.setAdapter(adapter);
    }

    public ItemDetailsLookup.ItemDetails getItemDetails() {
        return new ItemDetailsLookup.ItemDetails() {
            @Override
            public int getPosition() {
                // Reports the holder's current adapter position as the selection position.
                return getAdapterPosition();
            }

            @Nullable
            @Override
            public String getSelectionKey() {
                return "";
            }
        };
    }

    public void updateWithAttachments(ArrayList<CCAttachment> attachments) {
        // The instanceof checks replace the layout manager only when the count crosses the
        // threshold: 3 attachments give two staggered rows, and dropping back to 2 restores the
        // single row.
        if (attachments.size() > 2 && !(outlets.recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)) {
            outlets.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));
        } else if (attachments.size() <= 2 && !(outlets.recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
            outlets.recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        }

        adapter.submitList(attachments);
    }
}
