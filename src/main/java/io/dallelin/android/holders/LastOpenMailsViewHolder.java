/*
 * Row that holds a horizontal list of recently opened threads. The constructor builds the adapter
 * with a click handler that opens the tapped item as a thread pane and then posts a last-view data
 * refresh notification. updateWithThreads gives the adapter a new list and scrolls back to the
 * first item.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.adapters.LastOpenMailsAdapter;
import io.dallelin.android.databinding.ViewHolderLastOpenMailsBinding;

import java.util.ArrayList;

import managers.CanaryCoreNotificationService;

import objects.CCThread;

public class LastOpenMailsViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderLastOpenMailsBinding outlets;
    public LastOpenMailsAdapter adapter;

    public LastOpenMailsViewHolder(@NonNull View itemView, Context context) {
        super(itemView);

        outlets = ViewHolderLastOpenMailsBinding.bind(itemView);
        // The clicked item is cast to CCThread, so the adapter must hand back thread objects.
        adapter = new LastOpenMailsAdapter(context, (o, position) -> {
            CanaryCorePanesManager.kPanes().showNewThreadPane((CCThread) o);
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, null);
        });

        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        outlets.recyclerView.setAdapter(adapter);
    }

    public ItemDetailsLookup.ItemDetails getItemDetails() {
        return new ItemDetailsLookup.ItemDetails<String>() {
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

    public void updateWithThreads(ArrayList<CCThread> threads) {
        adapter.submitList(threads);
        // The scroll waits 500 ms so it runs after the submitted list has had time to reach the
        // view.
        outlets.recyclerView.postDelayed(() -> outlets.recyclerView.smoothScrollToPosition(0), 500);
    }
}
