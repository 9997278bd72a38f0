/*
 * Shows the prompt input row of Copilot compose and passes the entered text to the delegate on Go,
 * with no length check. The generate-complete notification shows the field again and hides the
 * loading animation.
 */
package io.dallelin.android.holders;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import io.dallelin.android.databinding.ViewHolderCopilotTextViewBinding;
import io.dallelin.android.fragments.blocks.CCCopilotUpdateDelegate;
import io.dallelin.android.objects.CCFooter;

import managers.CanaryCoreNotificationService;

public class CopilotTextViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderCopilotTextViewBinding outlets;
    private CCCopilotUpdateDelegate mDelegate;

    public CopilotTextViewHolder(View view, CCCopilotUpdateDelegate delegate) {
        super(view);
        outlets = ViewHolderCopilotTextViewBinding.bind(view);

        // Listeners
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationCopilotGenerateComplete, (observable, o) -> Executor.executeOnMainThread(() -> {
            // Runs on the main thread through Executor because it changes views.
            outlets.editText.setVisibility(View.VISIBLE);
            outlets.animation.setVisibility(View.GONE);
        }));

        mDelegate = delegate;
    }

    public void updateItem(CCFooter footer, boolean shouldTransition) {
        // When false, the field and animation keep their current visibility, and only the hint and
        // listeners are reset.
        if (shouldTransition) {
            outlets.animation.setVisibility(View.GONE);
            outlets.editText.setVisibility(View.VISIBLE);
        }
        outlets.editText.setHint(footer.footer);
        // Set callbacks
        outlets.editText.setOnFocusChangeListener((view, focus) -> {
            // The footer hint is replaced on focus and is not restored when focus is lost.
            if (focus) outlets.editText.setHint("Enter 5 words or more");
        });

        outlets.editText.setImeOptions(EditorInfo.IME_ACTION_GO);
        outlets.editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        outlets.editText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                // Dispatching Done reaches this listener, which returns false for it, so the
                // default Done handling closes the keyboard.
                outlets.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                // Any text is sent, including an empty string.
                mDelegate.needToUpdateFragment(outlets.editText.getText().toString());
                return true;
            }
            return false;
        });
    }
}
