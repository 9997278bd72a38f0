/*
 * Binds one mail thread as a card whose body is a non-scrolling web view of the message.
 * updateWithThread looks the thread up by message id and stops if the thread or its root header is
 * missing. Otherwise the option type picks the labels, action icon and tap behavior: unsubscribe
 * opens an alert, read receipt opens the thread and send reply opens a compose pane. Some other
 * types get a more button whose popup marks the sender as not important and posts
 * kNotificationCopilotWebViewListUpdated with the thread. The chosen listener goes on both the
 * layout and the fakeview.
 */
package io.dallelin.android.holders;

import static Importance.CanaryCoreImportanceManager.kImportance;
import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreEventsManager.kEventMarkNotImportantFromCopilotChat;
import static managers.CanaryCoreEventsManager.kEvents;
import static managers.CanaryCoreNotificationService.kNotificationCopilotWebViewListUpdated;
import static managers.CanaryCoreNotificationService.kNotifications;
import static managers.CanaryCoreUnsubscribeManager.kUnsubscribe;
import static managers.CanaryCoreUtilitiesManager.kUtils;
import static managers.server.CanaryCoreTrackingManager.kTrack;
import static managers.views.CanaryCoreViewManager.kViews;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import caches.CanaryCoreThreadCache;

import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderCopilotDashboardWebviewBinding;
import io.dallelin.android.objects.CCChatCardItem;

import java.util.Date;

import objects.CCHeader;
import objects.CCThread;

import shared.CCLocalizationManager;

public class CopilotDashboardWebViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderCopilotDashboardWebviewBinding outlets;
    String mailbox;
    /**
     * Set on every bind and read later by the popup and click listeners, so they act on the thread
     * bound last.
     */
    CCThread thread;

    public CopilotDashboardWebViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderCopilotDashboardWebviewBinding.bind(itemView);
    }

    /**
     * The switch reads item ids: id 1 is the mark action and id 0 is cancel. The group and order
     * arguments only place the two entries in the menu. Returning true consumes the click, and any
     * other id returns false.
     */
    private void getPopup(Activity activity, View anchor) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);

        popupMenu.getMenu().add(1,1, 1,"Mark as not Important");
        popupMenu.getMenu().add(2,0, 2,"Cancel");

        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0: // Cancel
                    return true;
                case 1: // Mark sender as not important
                    kEvents().record(kEventMarkNotImportantFromCopilotChat);
                    kImportance().toggleSenderFromBlacklist(mailbox);
                    kViews().refreshMailSelectionView();
                    kNotifications().postNotification(kNotificationCopilotWebViewListUpdated, thread);
                    return true;
            }

            return false;
        });

        popupMenu.show();
    }

    public void updateWithThread(String mid, CCChatCardItem.CCChatMessageOptionType optionType) {
        thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);

        // On this early return the views keep whatever labels and listeners a previous bind set.
        if (thread == null || thread.rootHeader == null)
            return;

        CCHeader h = thread.rootHeader;
        // Consuming every touch stops the web view from scrolling or taking taps itself, so taps
        // reach the card only through the layout and fakeview listeners set below.
        outlets.webview.setOnTouchListener((v, event) -> {
            // Disable scrolling
            return true;
        });
        // A null or empty subject falls back to the localized No_Subject string.
        String subject = (thread.subject() != null && !thread.subject().isEmpty()) ? thread.subject() : CCLocalizationManager.STR(R.string.No_Subject);
        // Hidden by default. Only the last branch shows it, and only for types other than
        // chatMessageNoneOptionType.
        outlets.moreButton.setVisibility(View.INVISIBLE);

        View.OnClickListener clickListener = null;

        // The unsubscribe layout swaps the fields: the sender name goes in the title slot and the
        // subject in the secondary line. The sender email is lowercased both for the alert and for
        // the unsubscribe call.
        if (optionType == CCChatCardItem.CCChatMessageOptionType.chatMessageUnsubscribeMailOptionType) {
            outlets.actionButton.setImageDrawable(CCResourceManagerAndroid.getDrawableForID(R.drawable.outline_thumb_down_24));
            outlets.subject.setText(h.senderName());
            outlets.dateDesc.setText(subject);
            clickListener = view -> {
                kPanes().showUnsubscribeAlert(() -> kUnsubscribe().unsubscribeForSender(h.senderEmail().toLowerCase()), h.senderEmail().toLowerCase());
            };
        } else if (optionType == CCChatCardItem.CCChatMessageOptionType.chatMessageReadReceiptOptionType) {
            outlets.actionButton.setImageDrawable(CCResourceManagerAndroid.getDrawableForID(R.drawable.round_done_24));
            outlets.subject.setText(subject);
            // If the mid is not tracked, dateDesc keeps the text it already held. The tracking
            // value is treated as seconds and multiplied by 1000 as a long for Date milliseconds,
            // so 1,000 becomes 1,000,000 without int overflow.
            if (kTrack().isTrackingMid(mid))
                outlets.dateDesc.setText("Read "+kUtils().readDescription(new Date((long) kTrack().trackingCountForMid(mid)*1000))+" ago by "+h.senderName());
            clickListener = view -> {
                kPanes().showNewThreadPane(thread);
            };
        } else {
            if (optionType != CCChatCardItem.CCChatMessageOptionType.chatMessageNoneOptionType) {
                outlets.moreButton.setVisibility(View.VISIBLE);
                outlets.moreButton.setOnClickListener(view -> {
                    getPopup(kPanes().getCurrentActivity(), outlets.moreButton);
                });
            }

            outlets.subject.setText(thread.rootHeader.senderName());
            outlets.dateDesc.setText(subject);
        }

        // This chain runs after the first and overrides its listener. Send reply opens a compose
        // pane for the root header, and important mail or none opens the thread. Any type not
        // matched in either chain reaches setOnClickListener with null, which clears earlier
        // listeners and leaves the card without a tap action.
        if (optionType == CCChatCardItem.CCChatMessageOptionType.chatMessageSendReplyOptionType) {
            clickListener = view -> kPanes().showComposePaneForMessageHeader(thread.rootHeader, 1);
        } else if (optionType == CCChatCardItem.CCChatMessageOptionType.chatMessageImportantMailOptionType ||
                optionType == CCChatCardItem.CCChatMessageOptionType.chatMessageNoneOptionType) {
            clickListener = view -> kPanes().showNewThreadPane(thread);
        }

        outlets.layout.setOnClickListener(clickListener);
        outlets.fakeview.setOnClickListener(clickListener);
        outlets.webview.setActiveMid(mid);
    }

}
