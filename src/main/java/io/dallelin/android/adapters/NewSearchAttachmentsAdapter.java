/*
 * Shows attachment search results, one row per item, all with one layout. Each row sets up
 * notifications when bound and undoes them when its view leaves the window. submitList replaces
 * the shown items through an AsyncListDiffer.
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

import io.dallelin.android.R;
import io.dallelin.android.holders.NewAttachmentViewHolder;

import java.util.ArrayList;

public class NewSearchAttachmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    public NewSearchAttachmentsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Items match only by equals, for both identity and contents.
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

    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single layout, so onBindViewHolder casts every holder without checking.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NewAttachmentViewHolder attachmentHolder = (NewAttachmentViewHolder) holder;
        // Notifications are set up on every bind, before the row shows its item.
        attachmentHolder.setupNotifications();
        attachmentHolder.updateWithItem(mDiffer.getCurrentList().get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_new_search_attachment, parent, false);
        NewAttachmentViewHolder holder = new NewAttachmentViewHolder(view, context);
        return holder;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Undoes the setupNotifications call made in onBindViewHolder once the row's view is
        // detached.
        if (holder instanceof NewAttachmentViewHolder) {
            ((NewAttachmentViewHolder)holder).unsetupNotifications();
        }
    }

    public void submitList(ArrayList attachments) {
        mDiffer.submitList(attachments);
    }
}
