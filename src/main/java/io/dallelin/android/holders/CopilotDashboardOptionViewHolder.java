/*
 * Shows one chat card option as a tappable row, with an icon resolved from the item's id and its
 * name as text. Tapping posts kNotificationCopilotListUpdated with the item's type as payload, so
 * the observer of that notification decides what happens next.
 */
package io.dallelin.android.holders;

import static managers.CanaryCoreNotificationService.kNotificationCopilotListUpdated;
import static managers.CanaryCoreNotificationService.kNotifications;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.databinding.ViewHolderCopilotDashboardOptionBinding;
import io.dallelin.android.objects.CCChatCardItem;

public class CopilotDashboardOptionViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderCopilotDashboardOptionBinding outlets;

    public CopilotDashboardOptionViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderCopilotDashboardOptionBinding.bind(itemView);
    }

    public void updateWithSection(CCChatCardItem item) {
        outlets.avatar.setImageDrawable(CCResourceManagerAndroid.getDrawableForID(item.id));
        outlets.textView.setText(item.name);

        // The listener is replaced on each bind, so a recycled row always reports the type of the
        // item bound last.
        outlets.layout.setOnClickListener(view -> {
            kNotifications().postNotification(kNotificationCopilotListUpdated, item.type);
        });
    }
}
