/*
 * Shows one card per mail id for an AI chat answer or option, with every card bound to the same
 * option type. submitList replaces the whole list at once. While attached to a RecyclerView, the
 * adapter listens for the copilot list-updated notification. It posts each update to the main
 * thread and drops every card whose cached thread matches the thread sent in that notification.
 */
package io.dallelin.android.adapters;

import static managers.CanaryCoreNotificationService.kNotificationCopilotWebViewListUpdated;
import static managers.CanaryCoreNotificationService.kNotifications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import caches.CanaryCoreThreadCache;

import io.dallelin.android.R;
import io.dallelin.android.holders.CopilotDashboardWebViewHolder;
import io.dallelin.android.objects.CCChatCardItem;

import java.util.ArrayList;
import java.util.Observer;

import objects.CCHeader;
import objects.CCThread;

/**
 * Horizontal cards of the mails an AI chat answer or option refers to, one per mid. A thread
 * marked as not important from a card leaves the list.
 */
public class CopilotDashboardWebviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This starts as the none type until submitList sets it. Every card receives it when bound.
     */
    private CCChatCardItem.CCChatMessageOptionType optionType = CCChatCardItem.CCChatMessageOptionType.chatMessageNoneOptionType;
    private final ArrayList<String> mids = new ArrayList<>();

    /**
     * Only a CCThread argument changes the list; any other argument is ignored. The work is posted
     * to the main thread because the list backs the adapter.
     */
    private final Observer observer = (o, arg) -> Executor.executeOnMainThread(() -> {
        if (arg instanceof CCThread) {
            removeThread((CCThread) arg);
        }
    });

    /**
     * Items are mids, or headers whose mids are shown.
     */
    public void submitList(CCChatCardItem.CCChatMessageOptionType type, ArrayList items) {
        // The old contents are cleared first, so each call replaces the whole list. A null list
        // leaves it empty, and items that are neither CCHeader nor String are skipped.
        optionType = type;
        mids.clear();
        if (items != null) {
            for (Object item : items) {
                if (item instanceof CCHeader) {
                    mids.add(((CCHeader) item).mid);
                } else if (item instanceof String) {
                    mids.add((String) item);
                }
            }
        }
        notifyDataSetChanged();
    }

    private void removeThread(CCThread thread) {
        // A mid is removed only when the thread cache has a thread for it with the same tid. Mids
        // the cache does not know are kept.
        boolean removed = mids.removeIf(mid -> {
            CCThread shown = CanaryCoreThreadCache.kThreads().threadForMid(mid);
            return shown != null && shown.tid == thread.tid;
        });
        // The adapter is refreshed only when at least one mid was removed.
        if (removed) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mids.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_copilot_dashboard_webview, parent, false);
        return new CopilotDashboardWebViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CopilotDashboardWebViewHolder) holder).updateWithThread(mids.get(position), optionType);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The observer is registered only while the adapter is attached, and it is removed again
        // on detach.
        kNotifications().addObserver(kNotificationCopilotWebViewListUpdated, observer);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        kNotifications().removeObserver(kNotificationCopilotWebViewListUpdated, observer);
    }
}
