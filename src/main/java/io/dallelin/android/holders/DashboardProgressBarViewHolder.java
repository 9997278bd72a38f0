/*
 * Shows one titled progress row. The same value drives the percentage label and the bar: 40 gives
 * "40%" and a bar at 40 of its default maximum of 100.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderDashboardProgressBarBinding;

public class DashboardProgressBarViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderDashboardProgressBarBinding outlets;

    public DashboardProgressBarViewHolder(View view) {
        super(view);
        outlets = ViewHolderDashboardProgressBarBinding.bind(view);
    }

    public void updateWithValue(int value, String text) {
        outlets.title.setText(text);
        outlets.subText.setText(value + "%");
        outlets.progressBar.setProgress(value);
        // The checked box icon is set on every bind, whatever the value.
        outlets.checkIcon.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_check_box_24));
    }
}
