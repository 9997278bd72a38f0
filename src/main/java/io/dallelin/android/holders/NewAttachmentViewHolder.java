/*
 * Shows one attachment row in search results and keeps it current while the file downloads.
 * setupNotifications registers a single observer for download-update notifications. That observer
 * re-renders the row on the main thread only when the notified object is the very same instance as
 * the row's current item, which updateWithItem records before rendering. unsetupNotifications
 * removes the observer, so the two calls are meant to be paired around the row's visible lifetime.
 */
package io.dallelin.android.holders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import caches.CanaryCoreAttachmentCache;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderNewSearchAttachmentBinding;

import java.lang.ref.WeakReference;
import java.util.Observer;

import managers.CanaryCoreAvatarManager;
import managers.CanaryCoreNotificationService;

import objects.attachments.CCAttachment;

import shared.CCLocalizationManager;

public class NewAttachmentViewHolder extends RecyclerView.ViewHolder {
    ViewHolderNewSearchAttachmentBinding outlets;
    private Context context;
    /**
     * Observer for download updates; it is non-null once setupNotifications has run, which keeps
     * repeated calls from registering twice.
     */
    private Observer obs;
    public Object item;

    public NewAttachmentViewHolder(View itemView, Context context) {
        super(itemView);
        outlets = ViewHolderNewSearchAttachmentBinding.bind(itemView);
        this.context = context;
    }

    public void setupNotifications() {
        if (obs == null) {
            // The weak reference keeps the registered observer from holding this holder alive.
            WeakReference<NewAttachmentViewHolder> weakRef = new WeakReference<>(this);

            obs = (o, arg) -> {
                NewAttachmentViewHolder viewHolder = weakRef.get();
                // This is reference equality, so an equal but different attachment object does not
                // trigger a refresh.
                if (viewHolder != null && viewHolder.item == arg) {
                    Executor.executeOnMainThread(() -> {
                        viewHolder.updateWithItem(arg);
                    });
                }
            };

            CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.AttachmentDownloadUpdated, obs);
        }
    }

    public void unsetupNotifications() {
        if (obs != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.AttachmentDownloadUpdated, obs);
        }
    }

    @SuppressLint("SetTextI18n")
    public void updateWithAttachment(final CCAttachment attachment) {
        this.outlets.attachmentName.setText(attachment.filename);
        this.outlets.attachmentName.setSingleLine(true);

        // While downloading, the progress indicator replaces the file icon; resource 0 clears the
        // image.
        if (attachment.isDownloading) {
            this.outlets.attachmentProgress.setVisibility(View.VISIBLE);
            this.outlets.attachmentsDesc.setText(CCLocalizationManager.STR(R.string.Downloading));
            this.outlets.attachmentImg.setImageResource(0);
        } else {
            this.outlets.attachmentProgress.setVisibility(View.GONE);
            this.outlets.attachmentsDesc.setText(attachment.informativeString());
            // The file-type icon is chosen from the filename.
            this.outlets.attachmentImg.setImageResource(CanaryCoreAvatarManager.kAvatar().getImage(attachment.filename).id);
        }

        this.outlets.getRoot().setOnClickListener(v -> {
            CanaryCoreAttachmentCache.kFiles().openAttachment(attachment, context);
            // After the file is opened, a refresh notification is posted with no payload.
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, null);
        });
    }

    public void updateWithItem(Object item) {
        // Stored before rendering so the notification observer's identity check matches this
        // object.
        this.item = item;

        if (this.item instanceof CCAttachment) {
            this.updateWithAttachment((CCAttachment) this.item);
        } else {
            this.outlets.attachmentName.setText("Unknown type");
        }
    }
}
