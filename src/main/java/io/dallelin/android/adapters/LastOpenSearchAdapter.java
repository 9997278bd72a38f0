/*
 * Shows the search screen's idle state as up to three sections: recent searches, recently opened
 * mails and recently opened files. Each section is a header row followed by one content row.
 * refresh() reads the search manager and the realm, builds a flat list of header strings and
 * content entries, and hands it to the AsyncListDiffer on the main thread. getItemViewType tells
 * rows apart by the runtime type of each entry and, for strings, by a fixed marker value, and
 * onCreateViewHolder inflates the matching holder for each of the four type codes.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import io.dallelin.android.R;
import io.dallelin.android.holders.LastOpenAttachmentsViewHolder;
import io.dallelin.android.holders.LastOpenMailsViewHolder;
import io.dallelin.android.holders.RecentSearchesViewHolder;
import io.dallelin.android.holders.SearchSectionViewHolder;
import io.dallelin.android.listeners.ItemClickListener;

import java.util.ArrayList;

import managers.CanaryCoreSearchManager;

import objects.CCThread;

import shared.CCLocalizationManager;
import shared.CCRealm;

public class LastOpenSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Handed only to the recent-searches row holder.
     */
    private ItemClickListener listener;

    public LastOpenSearchAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Both callbacks use equals. A content row built from an ArrayList therefore matches an
     * earlier one only when it holds equal elements in the same order, and a header matches by its
     * text.
     */
    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }
    };

    /**
     * Owns the displayed list; every accessor below reads getCurrentList(), so positions refer to
     * the last list the differ applied.
     */
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The base result is discarded. The codes returned below must match the branches in
        // onCreateViewHolder.
        super.getItemViewType(position);
        Object item = mDiffer.getCurrentList().get(position);
        // refresh() adds a list only after checking its size, so reading element 0 stays in range.
        // A list of threads maps to 1 and any other list, such as attachments, maps to 2.
        if (item instanceof ArrayList) {
            ArrayList array = (ArrayList) item;
            if (array.get(0) instanceof String) {
                return 0;
            } else if (array.get(0) instanceof CCThread) {
                return 1;
            } else {
                return 2;
            }
        } else {
            // A non-list entry is a String: the "recentSearch" marker maps to 0 and a localized
            // title falls through to 3, the header layout. For example, recent searches plus three
            // threads and no files give [title, "recentSearch", title, threads] with types 3, 0,
            // 3, 1.
            String section = (String) item;
            if (section.equals("recentSearch")) {
                return 0;
            } else if (section.equals("recentMails")) {
                return 1;
            } else if (section.equals("recentFiles")) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LastOpenMailsViewHolder) {
            LastOpenMailsViewHolder viewHolder = (LastOpenMailsViewHolder) holder;
            viewHolder.updateWithThreads((ArrayList) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof LastOpenAttachmentsViewHolder) {
            LastOpenAttachmentsViewHolder viewHolder = (LastOpenAttachmentsViewHolder) holder;
            viewHolder.updateWithAttachments((ArrayList) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof SearchSectionViewHolder) {
            SearchSectionViewHolder viewHolder = (SearchSectionViewHolder) holder;
            viewHolder.updateWithSection((String) mDiffer.getCurrentList().get(position));
        } else if (holder instanceof RecentSearchesViewHolder) {
            RecentSearchesViewHolder viewHolder = (RecentSearchesViewHolder) holder;
            // This row carries only a marker string, so the holder reloads its own data rather
            // than receiving it from the list.
            viewHolder.refresh();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_recent_searches, parent, false);
            RecentSearchesViewHolder viewHolder = new RecentSearchesViewHolder(view, context, listener);
            return viewHolder;
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_last_open_mails, parent, false);
            LastOpenMailsViewHolder viewHolder = new LastOpenMailsViewHolder(view, context);
            return viewHolder;
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_last_open_attachment, parent, false);
            LastOpenAttachmentsViewHolder viewHolder = new LastOpenAttachmentsViewHolder(view, context);
            return viewHolder;
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_search_section, parent, false);
            SearchSectionViewHolder viewHolder = new SearchSectionViewHolder(view);
            return viewHolder;
        }
        return null;
    }

    public void refresh() {
        // Each section adds its header just before its content, so a header always sits directly
        // above its row, and a section with no data adds neither.
        ArrayList<Object> sections = new ArrayList<>();
        if (CanaryCoreSearchManager.kSearcher().getRecentSearches().size() > 0) {
            sections.add(CCLocalizationManager.STR(R.string.recent_searches));
            sections.add("recentSearch");
        }

        // Capped at the five most recent threads here and the ten most recent attachments below.
        ArrayList<CCThread> threads = CCRealm.kRealm().recentOpenThreadWithLimit(5);
        if (threads.size() > 0) {
            sections.add(CCLocalizationManager.STR(R.string.recently_viewed_emails));
            sections.add(threads);
        }

        ArrayList attachments = CCRealm.kRealm().recentOpenAttachmentWithLimit(10);
        if (attachments.size() > 0) {
            sections.add(CCLocalizationManager.STR(R.string.recently_viewed_files));
            sections.add(attachments);
        }

        // notifyDataSetChanged asks for every row to be rebound. The diff alone would skip entries
        // that compare equal, such as the unchanged "recentSearch" marker, whose holder needs
        // refresh() to show new searches.
        Executor.executeOnMainThread(() -> {
            mDiffer.submitList(sections);
            notifyDataSetChanged();
        });
    }
}
