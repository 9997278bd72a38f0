/*
 * Lists tracked messages with how long ago each was read, its subject and a recipient summary. The
 * list arrives through submitList into an AsyncListDiffer keyed by tracking ID. Each row looks up
 * the message header by message ID in the header cache while binding. Taps are reported by adapter
 * position through ReceiptOnClickListener.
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

import caches.CanaryCoreHeaderCache;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderReadRecieptBinding;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreUtilitiesManager;
import managers.server.CCTrackingStruct;

import objects.CCHeader;

public class ReadReceiptsAdapter extends RecyclerView.Adapter<ReadReceiptsAdapter.ReadReceiptViewHolder> {

    private ReceiptOnClickListener mListener;

    /**
     * Both checks compare only tid, so an entry that keeps its tid but gets a newer timestamp is
     * not rebound by the diff.
     */
    public static final DiffUtil.ItemCallback<CCTrackingStruct> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<CCTrackingStruct>() {
                @Override
                public boolean areItemsTheSame(@NonNull CCTrackingStruct oldItem, @NonNull CCTrackingStruct newItem) {
                    return Objects.equals(oldItem.tid, newItem.tid);
                }

                @Override
                public boolean areContentsTheSame(@NonNull CCTrackingStruct oldItem, @NonNull CCTrackingStruct newItem) {
                    return oldItem.tid.equals(newItem.tid);
                }
            };

    private final AsyncListDiffer<CCTrackingStruct> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    private Context mContext;

    public ReadReceiptsAdapter(Context c, ReceiptOnClickListener listener) {
        mContext = c;
        mListener = listener;
    }

    /**
     * Receives the adapter position at tap time, which RecyclerView gives as NO_POSITION (-1)
     * while a row is being removed.
     */
    public interface ReceiptOnClickListener {
        void onReceiptClick(int position);
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public void onBindViewHolder(@NonNull ReadReceiptViewHolder holder, int position) {
        CCTrackingStruct mTracker = mDiffer.getCurrentList().get(position);

        // Rows without a message ID are left unbound.
        if (mTracker.mid != null)
        {
            String mid = mTracker.mid;
            CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

            // The timestamp is in seconds. The 1000L literal makes the multiplication long, so
            // 1,700,000,000 becomes 1,700,000,000,000 ms without int overflow.
            Date date = new Date(mTracker.timeStamp * 1000L); // convert from seconds to milliseconds
            String readableDate = CanaryCoreUtilitiesManager.kUtils().readDescription(date) + " ago";
            holder.outlets.timeTextView.setText(readableDate);

            String subject = header.subject != null ? header.subject : "(No Subject)";
            holder.outlets.subjectTextView.setText(subject);

            // To and Cc are counted together. One To plus one Cc gives 2 and shows the generic
            // text. One To and no Cc shows the name or address. No To with one Cc gives 1 and
            // falls through to "Recipient".
            if (header.receipients().size() + header.cc().size() > 1) {
                holder.outlets.recipientTextView.setText("1 or more recipients");
            } else if (header.receipients().size() == 1) {

                InternetAddress recipient = (InternetAddress) header.receipients().get(0);
                // The display name is preferred, then the bare address, then the generic label.
                if (recipient.getPersonal() != null) {
                    holder.outlets.recipientTextView.setText(recipient.getPersonal());
                } else if (recipient.getAddress() != null) {
                    holder.outlets.recipientTextView.setText(recipient.getAddress());
                } else {
                    holder.outlets.recipientTextView.setText("Recipient");
                }

            } else {
                holder.outlets.recipientTextView.setText("Recipient");
            }
        }
    }

    @NonNull
    @Override
    public ReadReceiptViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_read_reciept, parent, false);
        return new ReadReceiptViewHolder(view, mListener);
    }

    /**
     * The diff runs in the background and the list is shown when it finishes; submitting the same
     * list instance again is ignored by AsyncListDiffer.
     */
    public void submitList(List<CCTrackingStruct> list) {
        mDiffer.submitList(list);
    }

    /**
     * Binds the row layout once and registers itself as the row's click handler.
     */
    public class ReadReceiptViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ReceiptOnClickListener receiptOnClickListener;
        ViewHolderReadRecieptBinding outlets;

        public ReadReceiptViewHolder(View item, ReceiptOnClickListener listener) {
            super(item);

            outlets = ViewHolderReadRecieptBinding.bind(item);
            receiptOnClickListener = listener;

            item.setOnClickListener((View.OnClickListener) this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it reflects moves made since the row was bound.
            mListener.onReceiptClick(getAdapterPosition());
        }
    }
}
