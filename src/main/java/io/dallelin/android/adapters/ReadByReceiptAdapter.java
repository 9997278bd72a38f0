/*
 * Shows who has read a tracked message as a short strip of contacts, with at most three contacts
 * plus a "+N" text entry when more than four have read it. updateWithTracker fetches the readers
 * from the tracking manager and swaps the list on the main thread. onBindViewHolder binds either a
 * contact or the overflow text to the same holder type.
 */
package io.dallelin.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import io.dallelin.android.R;
import io.dallelin.android.holders.ReadByReceiptViewHolder;

import java.util.ArrayList;

import managers.server.CCTrackingStruct;
import managers.server.CanaryCoreTrackingManager;

import objects.CCContact;

public class ReadByReceiptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Raw list that mixes CCContact entries with one optional String overflow entry; binding
     * treats anything that is not a contact as a String.
     */
    private ArrayList trackers;
    private boolean isThreadMessage;

    public ReadByReceiptAdapter(boolean isthreadMessage) {
        this.isThreadMessage = isthreadMessage;
        trackers = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return trackers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ReadByReceiptViewHolder receiptViewHolder = (ReadByReceiptViewHolder) holder;

        if (trackers.get(position) instanceof CCContact)
        {
            CCContact contact = (CCContact) trackers.get(position);
            receiptViewHolder.updateWithContact(contact);
        }
        else
        {
            // overflow view holder
            String overflowText = (String) trackers.get(position);
            receiptViewHolder.updateWithText(overflowText);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_holder_read_by_receipt, parent, false);
        return new ReadByReceiptViewHolder(view, isThreadMessage);
    }

    /**
     * A null tracker leaves the current list unchanged.
     */
    public void updateWithTracker(CCTrackingStruct tracker) {

        if (tracker == null) return;

        ArrayList allContacts;

        allContacts = CanaryCoreTrackingManager.kTrack().getReadByUserListForMid(tracker.mid);
        // Four readers are all shown. Six readers become the first three plus "+3", so the strip
        // never has more than four entries.
        if (allContacts.size() > 4)
        {
            String overflowText = "+" + (allContacts.size() - 3);
            ArrayList overFlowContacts = new ArrayList<>(allContacts.subList(0, 3));
            overFlowContacts.add(overflowText);
            allContacts = overFlowContacts;
        }

        ArrayList finalAllContacts = allContacts;
        // Clearing, refilling and notifying happen together on the main thread, so the item count
        // and the data stay in step.
        Executor.executeOnMainThread(() -> {
            trackers.clear();
            trackers.addAll(finalAllContacts);
            notifyDataSetChanged();
        });

    }}
