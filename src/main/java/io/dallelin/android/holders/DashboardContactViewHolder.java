/*
 * Shows one dashboard contact row with avatar, full name and address. The trailing button depends
 * on the content type. For type 1, when the sender can still be unsubscribed, it opens an
 * unsubscribe alert. For type 3, it toggles the sender as a pinned favourite, which requires the
 * Favorites feature. Otherwise it is hidden.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderDashboardContactBinding;
import io.dallelin.android.objects.CCDashboardContact;
import io.dallelin.android.objects.blocks.CCAlertCompletionBlock;

import managers.CCFeatureType;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreUnsubscribeManager;

import objects.CCContact;

public class DashboardContactViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderDashboardContactBinding outlets;
    /**
     * Set by updateWithContact; refreshFavouriteButton and the click listeners read it, so it must
     * be set before they run.
     */
    CCContact contact;

    public DashboardContactViewHolder(View view) {
        super(view);
        outlets = ViewHolderDashboardContactBinding.bind(view);
    }

    public void refreshFavouriteButton() {
        // Makes the button visible and then picks the filled or outline heart from whether the
        // address is pinned.
        outlets.appCompatImageButton.setVisibility(View.VISIBLE);
        if (CanaryCoreContactManager.kContacts().isPinnedMailbox(contact.mailbox())) {
            outlets.appCompatImageButton.setImageResource(R.drawable.round_favorite_24);
        }
        else {
            outlets.appCompatImageButton.setImageResource(R.drawable.round_favorite_border_24);
        }
    }

    public void updateWithContact(CCDashboardContact content, CCAlertCompletionBlock updater) {
        // Null content or contact returns early, so a recycled row keeps its previous contents.
        if (content == null || content.contact == null) return;
        contact = content.contact;
        // Set avatar
        outlets.avatar.updateWithContact(content.contact, CanaryCoreContextManager.kApplicationContext());
        // Set display name
        outlets.displayName.setText(content.contact.fullName());
        // Set sub text
        outlets.subText.setText(content.contact.mailbox());
        outlets.subText.setTextColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.material_on_background_disabled));
        // Unsubscribe is offered only when all three hold: not already unsubscribed, unsubscribe
        // possible for this sender, and type 1.
        if (!CanaryCoreUnsubscribeManager.kUnsubscribe().didUnsubscribeForSender(content.contact.mailbox()) && CanaryCoreUnsubscribeManager.kUnsubscribe().canUnsubscribeForSender(content.contact.mailbox()) && content.type == 1) {
            outlets.appCompatImageButton.setVisibility(View.VISIBLE);
            outlets.appCompatImageButton.setImageResource(R.drawable.outline_thumb_down_24);
            outlets.appCompatImageButton.setOnClickListener(view -> {
                // The alert shows the address in lower case; on confirm, the unsubscribe uses the
                // address as stored, and the updater lets the owner refresh the list.
                CanaryCorePanesManager.kPanes().showUnsubscribeAlert(() -> {
                    CanaryCoreUnsubscribeManager.kUnsubscribe().unsubscribeForSender(contact.mailbox());
                    updater.call();
                }, contact.mailbox().toLowerCase());
            });

        }
        else if (content.type == 3) {
            outlets.appCompatImageButton.setOnClickListener(v -> {
                // A locked Favorites feature opens the premium pane and leaves the pin unchanged.
                if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeFavorites)) {
                    CanaryCorePanesManager.kPanes().showPremiumPane();
                    return;
                }
                // Flips the pinned state, then redraws the heart from the stored value.
                CanaryCoreContactManager.kContacts().toggleMailbox(contact.mailbox());
                refreshFavouriteButton();
            });
            // Draws the current pin state at bind time, before any tap.
            refreshFavouriteButton();
        }
        else {
            // Hidden for other cases, such as type 2, or type 1 when the sender is already
            // unsubscribed.
            outlets.appCompatImageButton.setVisibility(View.GONE);
        }
    }
}
