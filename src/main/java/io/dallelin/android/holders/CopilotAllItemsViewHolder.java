/*
 * Binds the "See All" cell in a list of important items. updateWithAllItems first calls
 * setThreads, which collects the threads of every read-thread or reply-thread item into the
 * holder's threads list. It then shows a gray next arrow on a dark circle and a localized label.
 * Tapping the avatar opens the search pane titled with the localized Important string. Its
 * supplier returns the threads field at the moment it is called, so it reflects the most recent
 * bind.
 */
package io.dallelin.android.holders;

import static core.managers.CanaryCorePanesManager.kPanes;
import static shared.CCLocalizationManager.STR;

import Importance.blocks.CCImportantThreadProtocol;
import Importance.enums.CCImportantItemType;
import Importance.objects.CCImportantItem;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderCopilotAllItemsBinding;

import java.util.ArrayList;

import objects.CCThread;

import shared.CCLocalizationManager;

public class CopilotAllItemsViewHolder extends RecyclerView.ViewHolder{
    public ViewHolderCopilotAllItemsBinding outlets;
    /**
     * Replaced by a fresh list on every setThreads call and read later by the search pane
     * supplier.
     */
    ArrayList<CCThread> threads;

    public CopilotAllItemsViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderCopilotAllItemsBinding.bind(itemView);
    }

    /**
     * Items of any other type are skipped. A matching item whose allThreads() is null adds
     * nothing, so input with no thread items leaves an empty list. The cast requires both thread
     * types to implement CCImportantThreadProtocol, or it throws ClassCastException.
     */
    public void setThreads(ArrayList<CCImportantItem> importantItems) {
        threads = new ArrayList<>();
        for (CCImportantItem importantItem: importantItems) {
            if (importantItem.type() == CCImportantItemType.kImportantItemTypeReadThread
                    || importantItem.type() == CCImportantItemType.kImportantItemTypeReplyThread) {
                CCImportantThreadProtocol threadProtocol = (CCImportantThreadProtocol) importantItem;
                if (threadProtocol.allThreads() != null)
                    threads.addAll(threadProtocol.allThreads());
            }
        }
    }

    /**
     * The raw ArrayList goes to setThreads unchecked, so each element must be a CCImportantItem or
     * the loop throws ClassCastException.
     */
    public void updateWithAllItems(ArrayList importantItems) {
        setThreads(importantItems);

        outlets.avatar.setImageDrawable(kPanes().getCurrentActivity().getDrawable(R.drawable.ic_baseline_navigate_next_24));
        outlets.avatar.setImageTintList(ColorStateList.valueOf(kPanes().getCurrentActivity().getColor(R.color.grayIconColor)));
        outlets.avatar.setBackground(kPanes().getCurrentActivity().getDrawable(R.drawable.circle_dark_shape));
        outlets.name.setText(CCLocalizationManager.STR(R.string.See_All));
        outlets.avatar.setOnClickListener(view -> {
            kPanes().showSearchPane(STR(R.string.Important), () -> threads);
        });
    }
}
