/*
 * Shows one attachment row in a thread, with a file-type icon, and opens the file on tap. It
 * accepts a CCAttachment, a plain File or a CCComposeAttachmentImplementation. updateWithItem
 * stores the item and dispatches on its runtime type, and each variant sets the name, description
 * and icon, the icon coming from CanaryCoreAvatarManager by filename. setupNotifications and
 * unsetupNotifications add and remove a single observer on AttachmentDownloadUpdated that redraws
 * the row when the posted object is this holder's item.
 */
package io.dallelin.android.holders;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import caches.CanaryCoreAttachmentCache;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderThreadAttachmentBinding;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Observer;

import managers.CanaryCoreAvatarManager;
import managers.CanaryCoreNotificationService;

import objects.attachments.CCAttachment;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.impls.CCComposeAttachmentImplementation;

public class AttachmentViewHolder extends RecyclerView.ViewHolder {
    ViewHolderThreadAttachmentBinding outlets;
    /**
     * Matched by identity against the notification argument; an equal but distinct object does not
     * trigger a redraw.
     */
    public Object          item;
    /**
     * A non-null obs means an observer is registered, or was registered once, and guards against
     * adding another.
     */
    private Observer        obs;
    public ImageButton removeAtt;

    /**
     * x shows or hides the close button, exposed as removeAtt for the owner's remove action. The
     * one-argument constructor leaves removeAtt null.
     */
    public AttachmentViewHolder(@NonNull View itemView, boolean x) {
        super(itemView);
        outlets = ViewHolderThreadAttachmentBinding.bind(itemView);
        if(x)
        {
            outlets.closeBtn.setVisibility(View.VISIBLE);
        }else {
            outlets.closeBtn.setVisibility(View.GONE);
        }
        removeAtt = outlets.closeBtn;

    }

    public AttachmentViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderThreadAttachmentBinding.bind(itemView);


    }

    public void setupNotifications() {
        if (this.obs == null) {
            // A WeakReference lets the holder be collected while still registered; the observer
            // then finds null and does nothing.
            final WeakReference<AttachmentViewHolder> weakRef = new WeakReference<>(this);

            this.obs = (o, arg) -> {
                final AttachmentViewHolder btc = weakRef.get();

                if (btc != null) {
                    if (btc.item == arg) {
                        // The rebind runs on the main thread because it changes views.
                        Executor.executeOnMainThread(() -> {
                            btc.updateWithItem(arg);
                        });
                    }
                }

            };

            CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.AttachmentDownloadUpdated, this.obs);
        }
    }

    public void unsetupNotifications() {
        // obs keeps its value after removal, so calling setupNotifications again adds no new
        // observer.
        if (this.obs != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.AttachmentDownloadUpdated, this.obs);
        }
    }

    public void updateWithAttachment(final CCAttachment att) {
        outlets.attachmentName.setText(att.filename);
        outlets.attachmentName.setSingleLine(true);

        // During a download the icon is cleared with resource 0 and the progress text is shown.
        // When a later notification rebinds with isDownloading false, the description and
        // filename-based icon return.
        if (att.isDownloading) {
            outlets.attachmentProgress.setVisibility(View.VISIBLE);
            outlets.attachmentsDesc.setText(CCLocalizationManager.STR(R.string.Downloading));
            outlets.attachmentImg.setImageResource(0);
        }
        else {
            outlets.attachmentProgress.setVisibility(View.GONE);

            outlets.attachmentsDesc.setText(att.informativeString());

            // The icon is chosen from the filename alone, through the id of the image the avatar
            // manager returns.
            outlets.attachmentImg.setImageResource(CanaryCoreAvatarManager.kAvatar().getImage(att.filename).id);
        }

        outlets.getRoot().setOnClickListener(v -> {
            CanaryCoreAttachmentCache.kFiles().openAttachment(att, CanaryCoreContextManager.kApplicationContext());
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, null);
        });
    }

    public void updateWithComposeAttachment(final CCComposeAttachmentImplementation att) {
        outlets.attachmentName.setText(att.filename);
        outlets.attachmentsDesc.setText(att.getFileSizeString());

        outlets.attachmentImg.setImageResource(CanaryCoreAvatarManager.kAvatar().getImage(att.filename).id);

        outlets.getRoot().setOnClickListener(v -> {
            // A null cached path makes the tap a no-op; exceptions while opening are logged, and
            // the refresh notification is then skipped.
            if (att != null && att.getCachedFileUrl() != null) {
                try {
                    File attachmentFile = new File(att.getCachedFileUrl());
                    CanaryCoreAttachmentCache.kFiles().openFile(attachmentFile);
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, null);

                } catch (Exception e) {
                    CCLog.d("[AttachmentOpening]", "Error opening file: " + e.getMessage());
                }
            }
        });
    }

    public void updateWithFile(final File file) {
        outlets.attachmentName.setText(file.getName());
        // The size is formatted by commons-io, rounding down; for example, 3,500,000 bytes shows
        // as "3 MB".
        outlets.attachmentsDesc.setText(org.apache.commons.io.FileUtils.byteCountToDisplaySize(file.length()));
        outlets.attachmentImg.setImageResource(CanaryCoreAvatarManager.kAvatar().getImage(file.getName()).id);

        outlets.getRoot().setOnClickListener(v -> {
            CanaryCoreAttachmentCache.kFiles().openFile(file);
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, null);
        });
    }

    public void updateWithItem(final Object item) {
        this.item = item;

        if (item instanceof CCAttachment) {
            updateWithAttachment((CCAttachment) item);
        }
        else if (item instanceof File) {
            updateWithFile((File) item);
        }
        else if (item instanceof CCComposeAttachmentImplementation) {
            updateWithComposeAttachment((CCComposeAttachmentImplementation) item);
        }
        else {
            // Unknown types change only the name; the icon, description and click listener keep
            // whatever the previous binding set.
            outlets.attachmentName.setText("Unknown type");
        }
    }
}
