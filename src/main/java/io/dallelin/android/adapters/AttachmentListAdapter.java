/*
 * Shows attachments as rows: String items become plain text rows, and other items use either an
 * attachment layout or, in template mode, a template attachment layout. Adds, full replacements
 * and removals by file path go through this adapter, which notifies the RecyclerView. Attachment
 * and template holders set up notifications on bind and unset them on detach. Deleting from a row
 * depends on canDelete for attachment rows, while template rows allow it regardless.
 */
package io.dallelin.android.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.shared.CCComposeAttachmentAndroid;

import io.dallelin.android.R;
import io.dallelin.android.holders.AttachmentViewHolder;
import io.dallelin.android.holders.TemplateAttachmentViewHolder;
import io.dallelin.android.holders.TextViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AttachmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList attachments = new ArrayList();
    boolean canDelete = false;
    /**
     * When true, every non-String item uses the template layout; only the constructor sets it.
     */
    boolean templateAtt = false;

    /**
     * kTypeDownloadAll maps to the text holder; the values must stay distinct because
     * onCreateViewHolder sends anything but the first two to the template layout.
     */
    static int kTypeAttachment = 1;
    static int kTypeDownloadAll = 2;
    static int kTypeTemplateAttachment = 3;

    public AttachmentListAdapter() {
        super();
    }

    public AttachmentListAdapter(boolean canDelete, boolean template) {
        super();
        this.canDelete = canDelete;
        this.templateAtt = template;
    }

    public void addItem(Object object) {
        if (object != null) {
            int size = this.attachments.size();
            this.attachments.add(object);
            this.notifyItemInserted(size);
        }
    }

    /**
     * Appends and reports a range starting at the old size; unlike addItem, null entries inside
     * the list are not filtered out.
     */
    public void addItems(List objects) {

        int size = this.attachments.size();
        this.attachments.addAll(objects);
        this.notifyItemRangeInserted(size,objects.size());
    }

    public ArrayList getAttachments() {
        return this.attachments;
    }

    @Override
    public int getItemCount() {
        return this.attachments.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (this.attachments.get(position) instanceof String) {
            return kTypeDownloadAll;
        } else if (this.templateAtt) {
            return kTypeTemplateAttachment;
        } else {
            return kTypeAttachment;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The holder's class, set by onCreateViewHolder from the view type, decides the cast and
        // which delete rule applies.
        if (holder instanceof TextViewHolder) {
            TextViewHolder vh = (TextViewHolder) holder;
            vh.updateWithText((String) this.attachments.get(position));
        } else if (holder instanceof TemplateAttachmentViewHolder) {
            TemplateAttachmentViewHolder vh = (TemplateAttachmentViewHolder) holder;
            vh.setupNotifications();

            vh.updateWithItem(this.attachments.get(position));

            // Template rows remove on click without consulting canDelete; the bounds check only
            // guards against a list that shrank after this row was bound.
            vh.removeAtt.setOnClickListener(view -> {
                if (position < attachments.size()) {
                    attachments.remove(position);
                    notifyDataSetChanged();
                }
            });
        } else {
            AttachmentViewHolder vh = (AttachmentViewHolder) holder;
            vh.setupNotifications();

            vh.updateWithItem(this.attachments.get(position));

            vh.removeAtt.setOnClickListener(view -> {
                if (canDelete && (position < attachments.size())) {
                    attachments.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        if (viewType == kTypeDownloadAll) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_holder_text, parent, false);

            return new TextViewHolder(itemView);
        } else if (viewType == kTypeAttachment) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_holder_thread_attachment, parent, false);
            return new AttachmentViewHolder(itemView, this.canDelete);
        } else {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_holder_template_attachment, parent, false);
            return new TemplateAttachmentViewHolder(itemView);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull @NotNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof AttachmentViewHolder) {
            AttachmentViewHolder vh = (AttachmentViewHolder) holder;
            vh.unsetupNotifications();
        } else if (holder instanceof TemplateAttachmentViewHolder) {
            TemplateAttachmentViewHolder vh = (TemplateAttachmentViewHolder) holder;
            vh.unsetupNotifications();
        }
    }

    /**
     * Removes every CCComposeAttachmentAndroid whose file path matches one of the given objects,
     * while Strings and other items stay. Example: removing an object with path a.pdf from a list
     * of a text row, a.pdf and b.png leaves the text row and b.png. Given objects with a null path
     * are skipped, so they remove nothing.
     */
    public void removeItems(List<CCComposeAttachmentAndroid> objects) {
        HashSet filepaths = new HashSet<>();
        for (CCComposeAttachmentAndroid objs : objects) {
            if (objs.getFilepath() != null) {
                filepaths.add(objs.getFilepath());
            }
        }

        // Copies the list before clearing it, since the loop rebuilds the same list object the
        // adapter reads from.
        ArrayList oldAttachments = new ArrayList(this.attachments);

        this.attachments.clear();
        for (Object objs: oldAttachments) {
            boolean shouldAdd = true;

            if (objs instanceof CCComposeAttachmentAndroid) {
                boolean isInHashSet = filepaths.contains(((CCComposeAttachmentAndroid) objs).getFilepath());

                if (isInHashSet) {
                    shouldAdd = false;
                }
            }

            if (shouldAdd) {
                this.attachments.add(objs);
            }
        }
        // A full change notification, since the removed rows can sit anywhere in the list.
        notifyDataSetChanged();
    }

    public void updateItems(List objects) {
        this.attachments.clear();
        this.attachments.addAll(objects);
        notifyDataSetChanged();
    }

}
