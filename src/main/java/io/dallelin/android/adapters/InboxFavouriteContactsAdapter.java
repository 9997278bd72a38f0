/*
 * Shows favourite contacts as image cells in a RecyclerView. submitList hands the list to an
 * AsyncListDiffer, which diffs it against the current list and then updates the adapter. Every
 * position uses the single view type 0, and each row is bound by casting its item to CCContact.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.holders.ContactImageViewHolder;

import java.util.ArrayList;

import objects.CCContact;

public class InboxFavouriteContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both checks use equals, so an item that still equals its counterpart in the old list is kept
     * without being rebound, even if fields outside equals changed.
     */
    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return oldItem.equals(newItem);
        }
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return oldItem.equals(newItem);
        }
    };
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    @Override public int getItemCount() { return mDiffer.getCurrentList().size(); }
    @Override public int getItemViewType(int position) { return 0; }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_contact_image, parent, false);
        return new ContactImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ContactImageViewHolder) holder).updateWithContact((CCContact) mDiffer.getCurrentList().get(position));
    }

    /**
     * The list is a raw ArrayList, but every element must be a CCContact because onBindViewHolder
     * casts each item to that type.
     */
    public void submitList(ArrayList favouriteContacts) {
        mDiffer.submitList(favouriteContacts);
    }
}
