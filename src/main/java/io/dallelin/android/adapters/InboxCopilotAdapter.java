/*
 * Shows the inbox AI items as a mixed list: each CCImportantItem becomes an image row, and any
 * other entry, expected to be an ArrayList, becomes a single row that lists several items. An
 * AsyncListDiffer holds the current list and diffs each submitted list against it off the main
 * thread before dispatching change events. While attached to a RecyclerView, the adapter observes
 * the importance-updated notification and on each one resubmits the importance manager's cached
 * items on the main thread; the observer is registered in onAttachedToRecyclerView and removed in
 * onDetachedFromRecyclerView, so the two calls must stay paired.
 */
package io.dallelin.android.adapters;

import Importance.CanaryCoreImportanceManager;
import Importance.blocks.CCImportantThreadProtocol;
import Importance.enums.CCImportantItemType;
import Importance.objects.CCImportantItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import io.dallelin.android.R;
import io.dallelin.android.holders.CopilotAllItemsViewHolder;
import io.dallelin.android.holders.CopilotImageViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observer;

import managers.CanaryCoreNotificationService;

import objects.CCNullSafety;

public class InboxCopilotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held so onDetachedFromRecyclerView can remove the same instance that was registered.
     */
    private Observer observer;
    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {

        @Override
        public boolean areItemsTheSame(Object oldObject, Object newObject) {
            // Any two list entries count as the same row, so the all-items row keeps its identity
            // across updates and areContentsTheSame then compares its elements with
            // ArrayList.equals.
            if (oldObject instanceof ArrayList && newObject instanceof ArrayList) return true;
            if (oldObject instanceof CCImportantItem && newObject instanceof  CCImportantItem) {
                CCImportantItem oldItem = (CCImportantItem)oldObject;
                CCImportantItem newItem = (CCImportantItem)newObject;
                // Thread-based items of the same type are matched by their main participant
                if (oldItem.type() != CCImportantItemType.kImportantItemTypeUpcomingEvent && oldItem.type() == newItem.type()) {
                    CCImportantThreadProtocol oldImportantEmail = (CCImportantThreadProtocol) oldObject;
                    CCImportantThreadProtocol newImportantEmail = (CCImportantThreadProtocol) newObject;
                    return CCNullSafety.nullSafeEquals(oldImportantEmail.getThread().mainParticipant(), newImportantEmail.getThread().mainParticipant());
                }
                oldObject.equals(newObject);
            }
            return oldObject.equals(newObject);
        }

        @Override
        public boolean areContentsTheSame(Object oldNote, Object newNote) {
            return oldNote.equals(newNote);
        }
    };
    /**
     * Reads and writes of the list go through this differ; submitting the same list instance twice
     * is ignored by AsyncListDiffer, while submitting null empties the list.
     */
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        // Type 0 selects the image holder and type 1 the all-items holder; for a list like [itemA,
        // itemB, [x, y]] the types are 0, 0, 1.
        return CCNullSafety.getList(mDiffer.getCurrentList(), position) instanceof CCImportantItem ? 0 : 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The observer holds the adapter only weakly, so a registration left behind does not keep
        // it alive; the callback stops once the reference is cleared.
        WeakReference<InboxCopilotAdapter> weakReference = new WeakReference<>(this);
        observer = (o, arg) -> {
            // The notification may arrive off the main thread, and the differ must be submitted to
            // from the main thread.
            Executor.executeOnMainThread(() -> {
                InboxCopilotAdapter reference = weakReference.get();
                if (reference == null) return;
                reference.submitList(CanaryCoreImportanceManager.kImportance().importantCacheItems());
            });
        };
        // Registers once per attach; attaching to a second RecyclerView replaces the field, so
        // only the latest observer is removed on detach.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationImportantItemUpdated, observer);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CopilotImageViewHolder) {
            CopilotImageViewHolder copilotImageViewHolder = (CopilotImageViewHolder) holder;
            // The cast matches getItemViewType, which sends only CCImportantItem entries to the
            // image holder.
            CCImportantItem item = (CCImportantItem) mDiffer.getCurrentList().get(position);
            copilotImageViewHolder.updateWithItem(item);
        }
        else {
            CopilotAllItemsViewHolder copilotAllItemsViewHolder = (CopilotAllItemsViewHolder) holder;
            // Every other entry is cast to ArrayList, so anything else in the submitted list would
            // fail here.
            ArrayList item = (ArrayList) mDiffer.getCurrentList().get(position);
            copilotAllItemsViewHolder.updateWithAllItems(item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.view_holder_copilot_image, parent, false);
            return new CopilotImageViewHolder(view, parent.getContext());
        }
        else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.view_holder_copilot_all_items, parent, false);
            return new CopilotAllItemsViewHolder(view);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Removed before calling super so no update is submitted after the RecyclerView lets go of
        // the adapter.
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationImportantItemUpdated, observer);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Callers on the main thread may push a list directly; the diff then runs against whatever
     * list is current.
     */
    public void submitList(ArrayList list) {
        mDiffer.submitList(list);
    }
}
