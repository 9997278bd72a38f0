/*
 * Shows one attachment row and opens the attachment when the row is tapped. updateWithItem records
 * the item and dispatches on its runtime type to a message attachment, a plain file or a compose
 * attachment, each setting name, description, icon and click handler. While registered, an
 * observer on the attachment-download notification reruns updateWithItem on the main thread
 * whenever the posted object is the very instance bound to the row, refreshing its progress state.
 * A tap that opens something also posts a last-view data refresh notification.
 */
package io.dallelin.android.holders;

import static managers.CanaryCoreAvatarManager.kAvatar;
import static managers.CanaryCoreNotificationService.AttachmentDownloadUpdated;
import static managers.CanaryCoreNotificationService.kNotificationLastViewDataRefresh;
import static shared.CCLocalizationManager.STR;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import caches.CanaryCoreAttachmentCache;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderTemplateAttachmentBinding;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Observer;

import managers.CanaryCoreNotificationService;

import objects.attachments.CCAttachment;

import org.apache.commons.io.FileUtils;

import shared.CCLog;
import shared.impls.CCComposeAttachmentImplementation;

public class TemplateAttachmentViewHolder extends RecyclerView.ViewHolder {
    /**
     * Close button exposed so the adapter can attach a remove action; the holder sets no listener
     * on it.
     */
    public ImageButton removeAtt;
    /**
     * Object last passed to updateWithItem; compared by identity against notification payloads.
     */
    public Object      item;

    private Observer obs;

    ViewHolderTemplateAttachmentBinding  outlets;

    public TemplateAttachmentViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderTemplateAttachmentBinding.bind(itemView);

        removeAtt = outlets.closeBtn;
    }

    public void setupNotifications() {
        // This guard keeps at most one observer per holder, however often the method is called.
        if (obs == null) {
            // Weak reference so the notification service's hold on the observer does not keep the
            // holder and its views alive.
            WeakReference<TemplateAttachmentViewHolder> mWeak = new WeakReference<>(this);

            obs = (obj, arg) -> {
                TemplateAttachmentViewHolder handler = mWeak.get();

                // Identity test, not equals: only the exact object bound to this row triggers a
                // redraw.
                if (handler != null && handler.item == arg) {
                    Executor.executeOnMainThread(() -> handler.updateWithItem(arg));
                }
            };

            CanaryCoreNotificationService.kNotifications().addObserver(AttachmentDownloadUpdated, obs);
        }
    }

    public void unsetupNotifications() {
        if (obs != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(AttachmentDownloadUpdated, obs);
            // Cleared so setupNotifications can register again after rebinding.
            obs = null;
        }
    }

    public void updateWithAttachment(CCAttachment att) {
        outlets.attachmentName.setText(att.filename);
        outlets.attachmentName.setSingleLine(true);

        // While downloading, the icon is cleared with resource 0 and a progress indicator plus the
        // localized "Downloading" text are shown; afterwards the indicator is hidden, the
        // description comes from informativeString and the icon is looked up from the filename.
        if (att.isDownloading) {
            outlets.attachmentProgress.setVisibility(View.VISIBLE);
            outlets.attachmentsDesc.setText(STR(R.string.Downloading));
            outlets.attachmentImg.setImageResource(0);
        } else {
            outlets.attachmentProgress.setVisibility(View.GONE);
            outlets.attachmentsDesc.setText(att.informativeString());
            outlets.attachmentImg.setImageResource(kAvatar().getImage(att.filename).id);
        }

        // The listener captures att, so it opens the attachment bound at this moment; the next
        // binding replaces it.
        outlets.getRoot().setOnClickListener(v -> {
            CanaryCoreAttachmentCache.kFiles().openAttachment(att, CanaryCoreContextManager.kApplicationContext());
            CanaryCoreNotificationService.kNotifications().postNotification(kNotificationLastViewDataRefresh, null);
        });
    }

    public void updateWithComposeAttachment(CCComposeAttachmentImplementation composeAtt) {
        outlets.attachmentName.setText(composeAtt.filename);
        outlets.attachmentsDesc.setText(composeAtt.getFileSizeString());
        outlets.attachmentImg.setImageResource(kAvatar().getImage(composeAtt.filename).id);

        outlets.getRoot().setOnClickListener(v -> {
            if (composeAtt == null || composeAtt.getCachedFileUrl() == null) {
                return;
            }

            // Errors while opening the cached file are logged and swallowed, and no refresh
            // notification is posted in that case.
            try {
                File file = new File(composeAtt.getCachedFileUrl());

                CanaryCoreAttachmentCache.kFiles().openFile(file);
                CanaryCoreNotificationService.kNotifications().postNotification(kNotificationLastViewDataRefresh, null);
            } catch (Exception e) {
                CCLog.d("[AttachmentOpening]","Error opening file: " + e.getMessage());
            }
        });
    }

    public void updateWithFile(File file) {
        outlets.attachmentName.setText(file.getName());
        // Size formatted by commons-io in whole units, e.g. 2,500,000 bytes shows as "2 MB".
        outlets.attachmentsDesc.setText(FileUtils.byteCountToDisplaySize(file.length()));
        outlets.attachmentImg.setImageResource(kAvatar().getImage(file.getName()).id);

        outlets.getRoot().setOnClickListener(v -> {
            CanaryCoreAttachmentCache.kFiles().openFile(file);
            CanaryCoreNotificationService.kNotifications().postNotification(kNotificationLastViewDataRefresh, null);
        });
    }

    public void updateWithItem(Object item) {
        this.item = item;

        if (item instanceof CCAttachment) {
            updateWithAttachment((CCAttachment) item);

        } else if (item instanceof File) {
            updateWithFile((File) item);

        } else if (item instanceof CCComposeAttachmentImplementation) {
            updateWithComposeAttachment((CCComposeAttachmentImplementation) item);

        } else {
            // Other types get only this label; description, icon and click listener keep whatever
            // the previous binding set.
            outlets.attachmentName.setText("Unknown type");
        }
    }
}
