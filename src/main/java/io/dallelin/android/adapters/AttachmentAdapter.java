/*
 * Shows a mutable list of attachment items, with an optional delete button on each row. Items are
 * added, replaced or removed through this adapter, which sends the matching RecyclerView
 * notifications. Every row uses the same holder, which is told to set up notifications when bound
 * and to unset them when detached.
 */
package io.dallelin.android.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.holders.AttachmentSubmitTicketViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Raw list of mixed items; String entries report a different view type, though
     * onCreateViewHolder builds the same holder for both.
     */
    ArrayList attachments = null;
    boolean canDelete = false;

    static int kTypeAttachment = 1;
    static int kTypeDownloadAll = 2;

    public AttachmentAdapter() {
        super();
    }

    public AttachmentAdapter(boolean canDelete) {
        super();
        attachments = new ArrayList<>();
        this.canDelete = canDelete;
    }

    /**
     * Null is ignored; otherwise the item goes to the end and the insertion is reported at the old
     * size, for example index 3 for a list of three.
     */
    public void addItem(Object object) {
        if (object != null) {
            int size = attachments.size();
            attachments.add(object);
            notifyItemInserted(size);
        }
    }

    public void addItems(List objects) {
        int size = attachments.size();
        attachments.addAll(objects);
        notifyItemRangeInserted(size,objects.size());
    }

    /**
     * Returns the backing list itself, so changes made through it send no notifications.
     */
    public ArrayList getAttachments() {
        return this.attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (this.attachments.get(position) instanceof String) {
            return kTypeDownloadAll;
        } else {
            return kTypeAttachment;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        AttachmentSubmitTicketViewHolder vh = (AttachmentSubmitTicketViewHolder) holder;
        vh.setupNotifications();

        vh.updateWithItem(this.attachments.get(position));

        // Removes the item at the position this row was bound to, only when canDelete is true; the
        // bounds check skips the click when the list has since shrunk.
        vh.removeAtt.setOnClickListener(view -> {
            if (canDelete && (position < attachments.size())) {
                attachments.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_holder_attachment_submit_ticket, parent, false);
        return new AttachmentSubmitTicketViewHolder(itemView, this.canDelete);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull @NotNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof AttachmentSubmitTicketViewHolder) {
            AttachmentSubmitTicketViewHolder vh = (AttachmentSubmitTicketViewHolder) holder;
            vh.unsetupNotifications();
        }
    }

    public void updateItems(List objects) {
        this.attachments.clear();
        this.attachments.addAll(objects);
        notifyDataSetChanged();
    }

}
