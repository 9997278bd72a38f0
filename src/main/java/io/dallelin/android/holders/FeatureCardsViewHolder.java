/*
 * Row holding a horizontal list of feature cards backed by its own InboxFeatureCardsAdapter. The
 * constructor registers for the feature-complete and feature-update notifications. Either one
 * refreshes the adapter, so cards change when a feature is finished or dismissed elsewhere.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.adapters.InboxFeatureCardsAdapter;
import io.dallelin.android.databinding.ViewHolderInboxFeatureCardBinding;

import managers.CanaryCoreNotificationService;

public class FeatureCardsViewHolder extends RecyclerView.ViewHolder {


    /**
     * View binding, with the nested horizontal RecyclerView.
     */
    public ViewHolderInboxFeatureCardBinding outlets;


    // Adapter
    InboxFeatureCardsAdapter adapter;


    public FeatureCardsViewHolder(View itemView) {
        super(itemView);

        outlets = ViewHolderInboxFeatureCardBinding.bind(itemView);


        // Adapter
        adapter = new InboxFeatureCardsAdapter();


        // Observers
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationFeatureDidComplete, (o, arg) -> updateWithFeatures());

        // Both observers call the same refresh, and they are registered once for each holder
        // instance.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationFeatureDidUpdate, (o, arg) -> updateWithFeatures());


        // Layout
        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));


        // Cells
        outlets.recyclerView.setAdapter(adapter);
    }


    /**
     * Gives the RecyclerView selection library this row's adapter position, with the same constant
     * selection key for every instance.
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


    /**
     * Re-reads the feature cards through the adapter, and is called by the notification observers.
     */
    public void updateWithFeatures() {
        adapter.refresh();
    }
}
