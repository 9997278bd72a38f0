/*
 * Shows recently opened mail threads as LastOpenMailViewHolder rows. refresh reads recent opened
 * threads from CCRealm with a limit of 5 and submits them to an AsyncListDiffer, which computes
 * the changes in the background and then updates the rows. Each bind passes the thread, its
 * position and the click listener given to the constructor to the holder, so row taps reach that
 * listener.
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
import io.dallelin.android.holders.LastOpenMailViewHolder;
import io.dallelin.android.listeners.ItemClickListener;

import java.util.ArrayList;
import java.util.Observer;

import objects.CCThread;

import shared.CCRealm;

public class LastOpenMailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(Object oldThread, Object newThread) {
            // Identity and contents both rest on equals of the stored objects.
            return oldThread.equals(newThread);
        }

        @Override
        public boolean areContentsTheSame(Object oldNote, Object newNote) {
            return oldNote.equals(newNote);
        }
    };
    private Context context;
    private Observer observer;
    /**
     * Set once in the constructor and passed to every row on each bind.
     */
    private ItemClickListener listener;
    private final AsyncListDiffer<Object> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    public LastOpenMailsAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void refresh() {
        // Limit of 5 threads; the list can hold fewer, or none.
        ArrayList list = CCRealm.kRealm().recentOpenThreadWithLimit(5);
        submitList(list);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one type, matching the single layout in onCreateViewHolder.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The instanceof check and the null check mean a null entry leaves its row as last bound
        // instead of failing.
        if (holder instanceof LastOpenMailViewHolder) {
            if (mDiffer.getCurrentList().get(position) != null) {
                CCThread thread = ((CCThread) mDiffer.getCurrentList().get(position));
                LastOpenMailViewHolder header = ((LastOpenMailViewHolder) holder);
                // The other arguments are passed to the holder as given: -3, the row position,
                // true and the listener.
                header.updateWithThreadHeader(thread, -3, position, true, listener);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_holder_last_open_mail, parent, false);
        return new LastOpenMailViewHolder(view, context);
    }

    /**
     * Call from the main thread, as AsyncListDiffer's submitList requires.
     */
    public void submitList(ArrayList list) {
        mDiffer.submitList(list);
    }
}
