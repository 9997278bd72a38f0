/*
 * Shows a thread's subject at the top of a thread view and lets a long press copy it to the
 * clipboard through the panes manager.
 */
package io.dallelin.android.holders;

import static core.managers.CanaryCorePanesManager.kPanes;
import static shared.CCLocalizationManager.STR;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderThreadHeaderBinding;

import objects.CCThread;

public class ThreadHeaderViewHolder extends RecyclerView.ViewHolder {

    private ViewHolderThreadHeaderBinding outlets;
    public CCThread thread;
    FragmentActivity fragmentActivity;

    public ThreadHeaderViewHolder(@NonNull View itemView, FragmentActivity activity) {
        super(itemView);
        outlets = ViewHolderThreadHeaderBinding.bind(itemView);
        fragmentActivity = activity;
    }

    public void updateWithThread(CCThread th) {
        // A null thread leaves the previous thread and subject text in place.
        if (th == null)
        {
            return;
        }

        thread = th;

        String subjectText = th.subject();
        // A null or empty subject shows the localized No Subject string instead.
        String displaySubject = (subjectText == null || subjectText.isEmpty()) ?
                STR(R.string.No_Subject) : subjectText;
        outlets.subject.setText(displaySubject);
        outlets.subject.setOnLongClickListener(view -> {
            // Copies what the view displays, so a thread without a subject copies the placeholder
            // text.
            kPanes().copyToClipboard("Subject", (String) outlets.subject.getText());
            return false; // Return true if the listener has consumed the event, false otherwise
        });

    }
}
