/*
 * Binds one mail thread into a list row showing participants, subject, avatar and a date or wake
 * time. updateWithThreadHeader stores the thread and folder type, then refresh reads the thread
 * data on a background executor and posts each view change to the main thread. Two atomic flags
 * coordinate passes: isRefreshing marks a pass in progress, and a request made during one sets
 * needsRefresh, so the pass's last main-thread step can replay it through refreshIfNeeded.
 * activeThread supplies the per-folder snapshot that both the display and the snooze check read.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import classes.TimeConverter;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderLastOpenMailBinding;
import io.dallelin.android.listeners.ItemClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CanaryCoreRenderManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.views.CanaryCoreViewManager;

import objects.CCContact;
import objects.CCThread;

import shared.CCLocalizationManager;

public class LastOpenMailViewHolder extends RecyclerView.ViewHolder {

    /**
     * Starts true so a refreshIfNeeded call before any pass has run will start one; a pass clears
     * it once it has read its data.
     */
    private AtomicBoolean needsRefresh = new AtomicBoolean(true);
    /**
     * Set from the moment a background pass starts reading data until its final main-thread step;
     * while set, shouldRefresh turns new requests into a pending flag.
     */
    private AtomicBoolean isRefreshing = new AtomicBoolean(false);
    Context context;
    int iconHash, folderType;
    CCThread thread;
    ViewHolderLastOpenMailBinding outlets;

    public LastOpenMailViewHolder(@NonNull View itemView, Context context) {
        super(itemView);
        outlets = ViewHolderLastOpenMailBinding.bind(itemView);
        this.context = context;
    }

    /**
     * Returns false and records a pending request when a pass is already running, so requests are
     * deferred rather than overlapping; otherwise returns true without touching either flag.
     */
    private boolean shouldRefresh() {
        if (this.isRefreshing.get()) {
            this.needsRefresh.set(true);
            return false;
        }
        return true;
    }

    /**
     * Uses the current folderType, so the snapshot follows the last value passed to
     * updateWithThreadHeader; with no thread bound this throws NullPointerException.
     */
    public CCThread activeThread() {
        return thread.snapshotForType(folderType);
    }

    public ItemDetailsLookup.ItemDetails<String> getItemDetails() {
        return new ItemDetailsLookup.ItemDetails<String>() {
            @Override
            public int getPosition() {
                return getAdapterPosition();
            }

            @Override
            public String getSelectionKey() {
                // Reads thread.tid at call time, so the key reflects whichever thread is bound
                // when selection asks for it.
                return String.valueOf(thread.tid);
            }
        };
    }

    public boolean isThreadSnoozed() {
        CCThread thread = activeThread();
        // Snoozed means a positive wake time equal to the received time, e.g. wake 500 and
        // received 500 is snoozed, while wake 0 is not.
        return thread != null && thread.wakeTime() > 0 && thread.wakeTime() == thread.receivedTime();
    }

    public void refresh() {

        if (!shouldRefresh()) {
            return;
        }

        CanaryCoreViewManager.kViews().executor().executeAsync(() -> {

            // With no thread bound only placeholder text is shown and isRefreshing is never set,
            // so this path cannot block later passes.
            if (this.thread == null) {
                Executor.executeOnMainThread(() -> {
                    outlets.title.setText("...");
                    outlets.subject.setText("...");
                });
                return;
            }

            // Checked again inside the task because another pass may have started between the
            // caller's check and this task running.
            if (!this.shouldRefresh()) {
                return;
            }

            // Set before reading the thread so concurrent refresh calls are deferred until this
            // pass finishes.
            isRefreshing.set(true);

            CCThread thread = activeThread();
            CCContact contact = thread.mainParticipant();
            String participants = thread.participantsString();
            // Records which modification sequence this render reflects.
            thread.lastRenderedModseq = thread.modseq();
            String subject = thread.subject();
            // Folder type 2 shows the sent time; every other type shows the received time.
            long timestamp = folderType == 2 ? thread.sentTime() : thread.receivedTime();
            String dateStr = CanaryCoreUtilitiesManager.kUtils().threadDateDescription(TimeConverter.getInstance().secondsToDate(timestamp));
            boolean isSnoozed = isThreadSnoozed();

            // Cleared only after the data is read, so a request arriving from here on while
            // isRefreshing is still set raises it again and triggers another pass.
            this.needsRefresh.set(false);

            Executor.executeOnMainThread(() -> {
                outlets.title.setSingleLine(true);
                outlets.subject.setSingleLine(true);
                outlets.title.setText(participants);
            });

            // The avatar is updated only when the avatars preference is on and the thread has a
            // main participant.
            if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_AVATARS)) {
                Executor.executeOnMainThread(() -> {
                    if (contact != null) {
                        outlets.avatar.updateWithContact(contact, context);
                        outlets.avatar.getBackground().setColorFilter(Color.rgb(240, 240, 240), PorterDuff.Mode.SRC_ATOP);
                    }
                });
            }

            Executor.executeOnMainThread(() -> outlets.subject.setText(subject == null || subject.isEmpty() ? CCLocalizationManager.STR(R.string.No_Subject) : subject));
            Executor.executeOnMainThread(() -> {

                // A wake time still in the future shows an orange wake label; otherwise the date
                // string is shown, orange if the thread counts as snoozed.
                if (thread.wakeTime() > CanaryCoreSnoozeManager.kCurrTime()) {
                    outlets.timestamp.setTextColor(Color.parseColor("#FFA500"));
                    outlets.timestamp.setText("Wakes: " + CanaryCoreUtilitiesManager.kUtils().dateDescription(TimeConverter.getInstance().secondsToDate(thread.wakeTime())));
                } else {
                    if (isSnoozed) {
                        outlets.timestamp.setTextColor(Color.parseColor("#FFA500"));
                    } else {
                        outlets.timestamp.setTextColor(context.getColor(R.color.material_on_background_emphasis_medium));
                    }
                    outlets.timestamp.setText(dateStr);
                }

            });

            Executor.executeOnMainThread(() -> {
                outlets.title.setTextColor(context.getColorStateList(R.color.material_on_background_emphasis_high_type));
                outlets.title.setTypeface(null, Typeface.BOLD);
                outlets.subject.setTypeface(null, Typeface.NORMAL);
                outlets.timestamp.setTypeface(null, Typeface.NORMAL);
            });

            // With no summary yet, asks the render manager to prepare the thread's root message.
            if (thread.summary() == null) {
                CanaryCoreRenderManager.kRender().willDisplayMid(thread.rootMid());
            }

            // Posted last, so the flag clears only after the earlier posted view updates have run,
            // and then any request deferred during this pass runs.
            Executor.executeOnMainThread(() -> {
                isRefreshing.set(false);
                refreshIfNeeded();
            });

        });

    }

    public void refreshIfNeeded() {
        if (this.needsRefresh.get()) {
            this.refresh();
        }
    }

    public void updateWithThreadHeader(CCThread aThread, int folderType, int iconHash, boolean selected, ItemClickListener listener) {
        this.folderType = folderType;
        // Clears iconHash when the thread identity changes or either thread is null.
        if (aThread == null || this.thread == null || aThread.tid != this.thread.tid) {
            this.iconHash = -1;
        }
        this.thread = aThread;

        // The listener captures the thread passed in here and always reports position 0.
        outlets.getRoot().setOnClickListener(view -> listener.call(aThread, 0));

        refresh();
    }
}
