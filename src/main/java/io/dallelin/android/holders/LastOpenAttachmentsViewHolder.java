/*
 * Shows recently opened attachments as a horizontal strip inside one list row. The constructor
 * starts with a single-row grid. updateWithAttachments switches to a two-row staggered grid when
 * there are more than two items, submits the list, then scrolls back to the start after a short
 * delay. getItemDetails reports this holder's adapter position to the selection library.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.dallelin.android.adapters.LastOpenAttachmentAdapter;
import io.dallelin.android.databinding.ViewHolderLastOpenAttachmentBinding;

import java.util.ArrayList;

import objects.attachments.CCAttachment;

public class LastOpenAttachmentsViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderLastOpenAttachmentBinding outlets;
    public LastOpenAttachmentAdapter adapter;
    public Context context;

    public LastOpenAttachmentsViewHolder(@NonNull View itemView, Context context) {
        super(itemView);

        outlets = ViewHolderLastOpenAttachmentBinding.bind(itemView);
        this.context = context;
        adapter = new LastOpenAttachmentAdapter(this.context);

        // One span in a horizontal grid lays the items out in a single row.
        outlets.recyclerView.setLayoutManager(new GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false));
        outlets.recyclerView.setAdapter(adapter);
    }


    /**
     * The position comes from the adapter at call time, and every holder uses an empty selection
     * key.
     */
    public ItemDetailsLookup.ItemDetails getItemDetails() {
        return new ItemDetailsLookup.ItemDetails() {
            @Override
            public int getPosition() {
                return getAdapterPosition();
            }

            @Override
            public String getSelectionKey() {
                return "";
            }

        };
    }

    public void updateWithAttachments(ArrayList<CCAttachment> data) {
        // With 3 or more attachments, items flow into two rows; with 0 to 2 they stay in one row.
        if(data.size()>2) {
            // The instanceof checks replace the layout manager only when the layout actually
            // changes, not on every bind.
            if (!(outlets.recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)) {
                outlets.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, RecyclerView.HORIZONTAL));
            }
        } else {
            if (!(outlets.recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
                outlets.recyclerView.setLayoutManager(new GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false));
            }
        }
        adapter.submitList(data);
        // After 500 ms the strip scrolls smoothly back to the first attachment, so a rebound row
        // starts at the beginning.
        outlets.recyclerView.postDelayed(()->
                outlets.recyclerView.smoothScrollToPosition(0), 500);
    }
}
