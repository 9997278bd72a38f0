/*
 * Shows one tappable suggested prompt and forwards a tap to the delegate; the row hides itself
 * when the result-animate notification fires.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderCopilotSuggestBinding;
import io.dallelin.android.fragments.blocks.CCCopilotUpdateDelegate;

import managers.CanaryCoreNotificationService;

public class CopilotSuggestViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderCopilotSuggestBinding outlets;
    private CCCopilotUpdateDelegate mDelegate;

    public CopilotSuggestViewHolder(View view, CCCopilotUpdateDelegate delegate) {
        super(view);
        outlets = ViewHolderCopilotSuggestBinding.bind(view);

        // Listeners
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, (observable, o) ->
            outlets.getRoot().setVisibility(View.GONE)
        );

        mDelegate = delegate;
    }

    public void updateWithSection(String section) {
        // A null or empty section returns early, so a recycled row keeps whatever it showed
        // before.
        if (section == null || section.isEmpty()) return;
        // The title is shown only for this exact suggestion string; any other suggestion hides it.
        if (section.equals("Email boss, say I quit. Make it funny.")) {
            outlets.textTitle.setVisibility(View.VISIBLE);
        }
        else {
            outlets.textTitle.setVisibility(View.GONE);
        }
        // Content
        outlets.textView.setText(section);
        // The row is made visible again here because the notification observer may have hidden it
        // earlier.
        outlets.getRoot().setVisibility(View.VISIBLE);

        // Select
        outlets.textView.setOnClickListener(v -> {
            // Reads the text from the view when the tap happens, not the section captured at bind
            // time.
            mDelegate.didPressSuggestion(outlets.textView.getText().toString());
        });
    }

}
