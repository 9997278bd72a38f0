/*
 * Binds one recent-search entry. Tapping it runs the search through the supplied listener, and
 * either close control removes it from the search manager's recent list. Every tap then posts a
 * last-view data refresh notification.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderRecentSearchBinding;
import io.dallelin.android.listeners.ItemClickListener;

import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSearchManager;

public class RecentSearchViewHolder extends RecyclerView.ViewHolder {

    private ViewHolderRecentSearchBinding outlets;

    public RecentSearchViewHolder(@NonNull View itemView) {
        super(itemView);
        this.outlets = ViewHolderRecentSearchBinding.bind(itemView);
    }

    public void updateWithSearch(String search, ItemClickListener itemClickListener) {
        // Only the displayed text is trimmed. Removal and the listener both get the untrimmed
        // string.
        outlets.search.setText(search.trim());

        // closeBtnView and closeBtn have identical handlers, so tapping either one removes the
        // entry.
        outlets.closeBtnView.setOnClickListener(v -> {
            CanaryCoreSearchManager.kSearcher().removeRecentSearch(search);
            CanaryCoreNotificationService.kNotifications().postNotification(
                    CanaryCoreNotificationService.kNotificationLastViewDataRefresh, null
            );
        });

        outlets.closeBtn.setOnClickListener(v -> {
            CanaryCoreSearchManager.kSearcher().removeRecentSearch(search);
            CanaryCoreNotificationService.kNotifications().postNotification(
                    CanaryCoreNotificationService.kNotificationLastViewDataRefresh, null
            );
        });

        outlets.getRoot().setOnClickListener(v -> {
            // Recent-search taps always pass 0 as the second argument.
            itemClickListener.call(search,0);
            CanaryCoreNotificationService.kNotifications().postNotification(
                    CanaryCoreNotificationService.kNotificationLastViewDataRefresh, null
            );
        });

    }
}
