/*
 * Lists every reader of a message together with the read time, backed by an AsyncListDiffer that
 * diffs each new list in the background before showing it. The constructor loads the list for a
 * message ID, and updateWithMid can be called again to refresh it. Each entry is a HashMap with
 * "contact" and "ts" keys, and the dialog fragment is handed to every holder.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.holders.ReadByReceiptListViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

import managers.server.CanaryCoreTrackingManager;

import objects.CCContact;

public class ReadByReceiptListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both checks use equals, so two HashMap entries match only when every key and value is equal;
     * a changed timestamp shows up as a removal plus an insertion rather than a change.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<Object>() {
                @Override
                public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
                    return oldItem.equals(newItem);
                }
            };

    /**
     * Holds the shown list; getItemCount and binding read getCurrentList, which changes only after
     * a submitted diff finishes.
     */
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    public DialogFragment fragment;

    public ReadByReceiptListAdapter(String mid, DialogFragment fragment) {
        // Runs before the fragment is assigned; holders receive the fragment only when
        // onCreateViewHolder runs later.
        updateWithMid(mid);
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ReadByReceiptListViewHolder readbyRecieptViewHolder = (ReadByReceiptListViewHolder) holder;

        // Entries that are not HashMaps are left unbound.
        if (mDiffer.getCurrentList().get(position) instanceof HashMap)
        {
            HashMap h = (HashMap) mDiffer.getCurrentList().get(position);
            // "ts" must hold a Long, or the cast throws.
            readbyRecieptViewHolder.updateWithContact((CCContact) h.get("contact"), (Long) h.get("ts"));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_holder_read_by_receipt_list, parent, false);
        return new ReadByReceiptListViewHolder(view, fragment);
    }

    public void updateWithMid(String mid) {
        ArrayList allContacts;

        allContacts = CanaryCoreTrackingManager.kTrack().getReadByAllUserListForMid(mid);
        // An empty result returns without submitting, so any earlier list stays on screen.
        if (allContacts.isEmpty()) {
            return;
        }
        mDiffer.submitList(allContacts);
    }
}
