/*
 * A row that holds a horizontal nested list of contacts. Each holder creates its adapter once and
 * reuses it for every updateWithContacts call. getItemDetails exposes the row to the selection
 * library by adapter position.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.adapters.InboxFavouriteContactsAdapter;
import io.dallelin.android.databinding.ViewHolderInboxFavouriteContactsBinding;

import java.util.ArrayList;

import objects.CCContact;

public class InboxFavouriteContactsViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderInboxFavouriteContactsBinding outlets;
    InboxFavouriteContactsAdapter adapter;

    public InboxFavouriteContactsViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderInboxFavouriteContactsBinding.bind(itemView);

        adapter = new InboxFavouriteContactsAdapter();

        // Horizontal and not reversed, so contacts scroll sideways from the start edge.
        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        outlets.recyclerView.setAdapter(adapter);
    }

    public ItemDetailsLookup.ItemDetails getItemDetails() {
        return new ItemDetailsLookup.ItemDetails() {
            @Override
            public int getPosition() {
                // Reports the holder's current adapter position at the time the selection library
                // asks.
                return getAdapterPosition();
            }

            @Nullable
            @Override
            public String getSelectionKey() {
                // Every row reports the same key, so selection cannot tell rows apart by key.
                return "";
            }
        };
    }

    public void updateWithContacts(ArrayList<CCContact> contacts) {
        // Hands the list to the nested adapter created in the constructor.
        adapter.submitList(contacts);
    }
}
