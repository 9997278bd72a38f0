/*
 * Shows the auto recipients of one session under a section row, and adds new ones through a
 * dialog. refresh asks the auto recipient manager for the session's type. Type 0 empties the list;
 * otherwise the list CCNullSafety.newList builds from "section", followed by the session's
 * recipients, goes to an AsyncListDiffer, which diffs it and updates this adapter. Rows holding a
 * CCAutoRecipient use the email layout and are bound to their recipient; every other item becomes
 * a section row, which gets no binding.
 */
package io.dallelin.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.dallelin.android.R;
import io.dallelin.android.databinding.AlertEmailEditBinding;
import io.dallelin.android.holders.AutoRecipientEmailViewHolder;
import io.dallelin.android.holders.AutoRecipientSectionViewHolder;

import java.util.ArrayList;

import managers.CanaryCoreAutoRecipientManager;
import managers.CanaryCoreUtilitiesManager;

import objects.CCAutoRecipient;
import objects.CCNullSafety;

import org.jetbrains.annotations.NotNull;

import shared.CCLocalizationManager;

public class AutoRecipientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Matching by uuid lets the differ treat an edited recipient as the same row, and
     * areContentsTheSame then decides whether that row is redrawn.
     */
    public static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            // Auto recipients are matched by uuid, everything else by equality
            if (oldItem instanceof CCAutoRecipient && newItem instanceof CCAutoRecipient) {
                CCAutoRecipient o = (CCAutoRecipient) oldItem;
                CCAutoRecipient n = (CCAutoRecipient) newItem;
                return o.getUuid().equals(n.getUuid());
            } else {
                return oldItem.equals(newItem);
            }
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return oldItem.equals(newItem);
        }
    };

    /**
     * Its current list is what every count, type and bind reads; it changes only through
     * submitNewList.
     */
    private final AsyncListDiffer mDiffer = new AsyncListDiffer(this, DIFF_CALLBACK);
    private final int TYPE_SECTION = 0;
    private final int TYPE_EMAIL = 1;
    /**
     * The activity, inflater and session are handed to each email holder this adapter creates.
     */
    private Activity activity;
    private LayoutInflater inflater;
    private String session;

    public AutoRecipientAdapter(String session, Activity activity, LayoutInflater inflater) {
        super();
        this.session = session;
        this.activity = activity;
        this.inflater = inflater;
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);

        Object o = mDiffer.getCurrentList().get(position);

        // Anything that is not a CCAutoRecipient gets the section type.
        if (o instanceof  CCAutoRecipient) return this.TYPE_EMAIL;
        return this.TYPE_SECTION;
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AutoRecipientEmailViewHolder) {
            AutoRecipientEmailViewHolder vh = (AutoRecipientEmailViewHolder) holder;
            vh.setupWithAutoRecipient((CCAutoRecipient) mDiffer.getCurrentList().get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == this.TYPE_SECTION) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_holder_auto_recipient_section, parent, false);
            return new AutoRecipientSectionViewHolder(itemView);
        }

        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_holder_auto_recipient_email, parent, false);
        return new AutoRecipientEmailViewHolder(itemView, this.activity, this.inflater, this.session);
    }

    public void refresh() {
        // A type of 0 shows nothing, not even the section row.
        if (CanaryCoreAutoRecipientManager.kAutoRecipients().typeForSession(this.session) == 0) {
            submitNewList(new ArrayList<>());
            return;
        }

        ArrayList list = CCNullSafety.newList("section");

        list.addAll(CanaryCoreAutoRecipientManager.kAutoRecipients().autoRecipientsForSession(this.session));

        submitNewList(list);
    }

    public void submitNewList(ArrayList newList) {
        mDiffer.submitList(newList);
    }

    /**
     * Uses the session, activity and inflater given here, not the fields, to build the dialog and
     * create the recipient; the list is then reloaded with the adapter's own session.
     */
    public void createRecipient(String session, Activity activity, LayoutInflater inflater) {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        AlertEmailEditBinding binding = AlertEmailEditBinding.inflate(inflater);

        alertDialogBuilder.setView(binding.getRoot());

        binding.edit.setText("");
        alertDialogBuilder.setPositiveButton(CCLocalizationManager.STR(R.string.Add), (dialog, i) -> {

            String newEmail = binding.edit.getText().toString();

            // An invalid address shows a toast and creates nothing; in both cases the dialog is
            // closed afterwards.
            boolean isValid = CanaryCoreUtilitiesManager.kUtils().isEmailValid(newEmail);
            if (isValid) {
                CanaryCoreAutoRecipientManager.kAutoRecipients().createAutoRecipient(newEmail, session);
                this.refresh();
            } else {
                Toast.makeText(activity, "Invalid Email", Toast.LENGTH_SHORT).show();
            }

            dialog.cancel();
        }).setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, i) -> dialog.cancel());

        alertDialogBuilder.show();
    }

}
