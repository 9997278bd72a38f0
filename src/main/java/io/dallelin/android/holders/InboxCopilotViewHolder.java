package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.adapters.InboxCopilotAdapter;
import io.dallelin.android.databinding.ViewHolderInboxCopilotBinding;

import java.util.ArrayList;

/**
 * InboxCopilot view holder used to hold layout and recyclerview
 */
public class InboxCopilotViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderInboxCopilotBinding outlets;
    InboxCopilotAdapter adapter;

    public InboxCopilotViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderInboxCopilotBinding.bind(itemView);
        // Each holder owns its own adapter and horizontal list. Binding only hands a new list to
        // that adapter.
        adapter = new InboxCopilotAdapter();
        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        outlets.recyclerView.setAdapter(adapter);
    }

    /**
     * Helps to achieve multi-selection
     * @return item details holding this holder's adapter position
     */

    public ItemDetailsLookup.ItemDetails getItemDetails() {
        return new ItemDetailsLookup.ItemDetails() {
            @Override
            public int getPosition() {
                // This can be RecyclerView.NO_POSITION (-1) while the holder is not bound or a
                // layout is pending.
                return getAdapterPosition();
            }

            @Override
            public String getSelectionKey() {
                return "";
            }

        };
    }

    /**
     * Updates adapter with the given items
     * @param data list of items
     */

    public void updateWithItems(ArrayList data) {
        adapter.submitList(data);
    }
}
