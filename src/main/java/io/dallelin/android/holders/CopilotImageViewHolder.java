/*
 * Renders one important thread group as an avatar cell. For read-thread and reply-thread items,
 * updateWithItem refills the holder's thread list, shows the item name and the main participant's
 * avatar, and tints an action icon resolved from the item's image key with its hex color. Tapping
 * the avatar posts work to the main thread that opens a search pane over the collected threads, or
 * the message pane for the item's own thread. For other item types the views keep what the
 * previous bind set.
 */
package io.dallelin.android.holders;

import static core.managers.CanaryCoreContextManager.kApplicationContext;
import static core.managers.CanaryCorePanesManager.kPanes;

import Importance.blocks.CCImportantThreadProtocol;
import Importance.enums.CCImportantItemType;
import Importance.objects.CCImportantItem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.shared.CCColorManagerAndroid;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.databinding.ViewHolderCopilotImageBinding;

import java.util.ArrayList;

import objects.CCContact;
import objects.CCThread;

public class CopilotImageViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderCopilotImageBinding outlets;
    private Context context;
    /**
     * One list per holder, cleared and refilled on each bind. The search pane supplier reads it
     * when it is called, not when the tap happens.
     */
    private ArrayList<CCThread> threads;

    public CopilotImageViewHolder(@NonNull View itemView, Context context) {
        super(itemView);
        outlets = ViewHolderCopilotImageBinding.bind(itemView);
        this.context = context;
        threads = new ArrayList<>();
    }

    public void updateWithItem(CCImportantItem importantItem) {
        if (importantItem == null)
            return;

        // The list is cleared before the type check, so a non-thread item empties it while the old
        // avatar listener stays attached.
        threads.clear();
        if (importantItem.type() == CCImportantItemType.kImportantItemTypeReadThread
                || importantItem.type() == CCImportantItemType.kImportantItemTypeReplyThread) {
            CCImportantThreadProtocol threadProtocol = (CCImportantThreadProtocol) importantItem;
            // allThreads() must be non-null here, because addAll on null throws
            // NullPointerException.
            threads.addAll(threadProtocol.allThreads());
            CCThread thread = threadProtocol.getThread();
            CCContact contact = thread.mainParticipant();

            outlets.name.setText(importantItem.name());
            outlets.avatar.updateWithContact(contact, kApplicationContext());

            Drawable drawable = CCResourceManagerAndroid.getDrawableForIDWithTheme(context, CCResourceManagerAndroid.getDrawableIDFromKey(importantItem.actionImage()));
            // The action color is a hex string converted to a color and then to ARGB for setTint.
            drawable.setTint(CCColorManagerAndroid.hexToColor(importantItem.actionColor()).toArgb());
            outlets.followUp.setImageDrawable(drawable);
            outlets.avatar.setOnClickListener(view -> {
                Executor.executeOnMainThread(() -> {

                    // For example, two collected threads open the search pane titled "Important",
                    // while one or zero opens the message pane with the thread from getThread().
                    if (threads.size() > 1) {
                        kPanes().showSearchPane("Important", () -> threads);
                    } else {
                        kPanes().updateMessagePaneWithThread(thread);
                    }
                });
            });
        }
    }
}
