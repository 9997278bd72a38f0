/*
 * Shows recently opened attachments as a list of NewAttachmentViewHolder rows. refresh asks
 * CCRealm for recent opened attachments with a limit of 10 and submits the result to an
 * AsyncListDiffer, which diffs it against the shown list off the main thread and then updates the
 * rows. Callers can also push their own list through submitList.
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

import shared.CCRealm;

public class LastOpenAttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(Object oldThread, Object newThread) {
            // Rows match and keep their content only by equals on the stored objects.
            return oldThread.equals(newThread);
        }

        @Override
        public boolean areContentsTheSame(Object oldNote, Object newNote) {
            return oldNote.equals(newNote);
        }
    };
    /**
     * Handed to each view holder; inflation uses the parent's context.
     */
    private Context context;
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    public LastOpenAttachmentAdapter(Context context) {
        this.context = context;
    }

    public void refresh() {
        // The result is passed on whole; if the call returns null, AsyncListDiffer treats the
        // submission as an empty list.
        ArrayList list = CCRealm.kRealm().recentOpenAttachmentWithLimit(10);
        submitList(list);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // One row type only, so every holder is a NewAttachmentViewHolder.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NewAttachmentViewHolder viewHolder = (NewAttachmentViewHolder) holder;
        // Elements stay untyped here; the holder decides how to present each one.
        Object item = mDiffer.getCurrentList().get(position);
        viewHolder.updateWithItem(item);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_holder_new_search_attachment, parent, false);
        return new NewAttachmentViewHolder(view, context);
    }


    /**
     * Should be called on the main thread, as AsyncListDiffer's submitList requires.
     */
    public void submitList(ArrayList list) {
        mDiffer.submitList(list);
    }
}
