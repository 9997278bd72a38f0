/*
 * Shows one preference error row under the compose screen and lets the user open settings for it.
 * updatewithItem makes both text views visible, puts the error's email in the title and makes the
 * left text start PreferencesActivity from the current activity. The intent carries the extras
 * FROM = "COMPOSE" and SEARCH = that email.
 */
package io.dallelin.android.holders;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.databinding.ViewHolderBottomSecurityErrorsBinding;
import io.dallelin.android.fragments.ComposeFragment;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceError;

public class BottomSecurityErrorsViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderBottomSecurityErrorsBinding outlets;
    /**
     * Stored by setRunnableRefresh; this class never runs it.
     */
    Runnable                           refresh;
    ComposeFragment composeFragment;

    public BottomSecurityErrorsViewHolder(@NonNull View itemView, ComposeFragment composeFragment) {
        super(itemView);
        this.composeFragment = composeFragment;
        outlets = ViewHolderBottomSecurityErrorsBinding.bind(itemView);
    }

    public void setRunnableRefresh(final Runnable refresh) {
        this.refresh = refresh;
    }

    public void updatewithItem(final CCPreferenceError error) {
        outlets.textTitle.setVisibility(View.VISIBLE);
        outlets.textTitleLeft.setVisibility(View.VISIBLE);

        outlets.textTitle.setText(error.email);
        outlets.textTitleLeft.setOnClickListener(v -> {
            CanaryCorePanesManager.kPanes().withCurrentActivity(act -> {
                // The current activity is cast to CCActivity, and the intent is built from it;
                // another activity type would throw here.
                CCActivity activity = (CCActivity) act;

                final Intent intent = new Intent(activity, PreferencesActivity.class);

                intent.putExtra("FROM", "COMPOSE");
                intent.putExtra("SEARCH", error.email);

                activity.startActivity(intent);
            });
        });
    }
}
