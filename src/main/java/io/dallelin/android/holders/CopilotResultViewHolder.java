/*
 * Shows one Copilot compose row in one of two states: a generated result typed out a character at
 * a time, or an input field for a prompt. The constructor binds the views and adds a Report item
 * to the text-selection menu, which logs the selected text. It also subscribes to the
 * result-animate notification, which switches the row to its loading animation. updateItemWithText
 * shows the field, refills it from the shared static draft, and on Go requires at least five words
 * before passing the prompt to the delegate. updateItem later replaces that state with the result.
 */
package io.dallelin.android.holders;

import android.os.Handler;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderCopilotResultBinding;
import io.dallelin.android.fragments.blocks.CCCopilotUpdateDelegate;
import io.dallelin.android.objects.CCFooter;

import managers.CanaryCoreNotificationService;
import managers.CanaryCoreUtilitiesManager;
import managers.firebase.CanaryCoreFirebaseManager;

import objects.CCCopilotResult;
import objects.CCNullSafety;

import shared.CCLog;

public class CopilotResultViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderCopilotResultBinding outlets;
    private CCCopilotUpdateDelegate mDelegate;
    /**
     * The no-argument Handler is bound to the Looper of the thread that builds the holder, and the
     * typing animation is scheduled on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Static, so one draft is shared by every instance of this holder; it keeps the last prompt
     * submitted with Go so a rebound row can refill its field.
     */
    public static String text = "";

    public CopilotResultViewHolder(View view, CCCopilotUpdateDelegate delegate) {
        super(view);
        outlets = ViewHolderCopilotResultBinding.bind(view);

        // Adds the report menu to the selection toolbar of the result text, so a user can flag
        // part of a generated answer.
        var callback = new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater menuInflater = actionMode.getMenuInflater();
                menuInflater.inflate(R.menu.report_ai_menu, menu);
                return true;
            }
            // Returning false tells the framework the menu was not changed after creation.
            @Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {return false;}
            @Override public void onDestroyActionMode(ActionMode actionMode) {}
            @Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_report) {
                    int min = outlets.result.getSelectionStart();
                    int max = outlets.result.getSelectionEnd();
                    CharSequence studentName = outlets.result.getText().subSequence(min, max);
                    logAIReport(studentName.toString());
                    Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Thanks for reporting this!", Toast.LENGTH_SHORT).show();
                    // Closes the selection toolbar once the report is logged.
                    actionMode.finish();
                    return true;
                }
                return false;
            }
        };
        outlets.result.setCustomSelectionActionModeCallback(callback);

        // Listeners
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationCopilotResultAnimate, (observable, o) -> Executor.executeOnMainThread(() -> {
            // Runs through Executor on the main thread because views may only change there; this
            // is the loading state, with the layout kept, the field hidden and the animation
            // shown.
            outlets.result.setVisibility(View.GONE);
            outlets.editTextLayout.setVisibility(View.VISIBLE);
            outlets.editText.setVisibility(View.GONE);
            outlets.animation.setVisibility(View.VISIBLE);
        }));
        // The animation starts hidden; only the notification or a valid submit shows it.
        outlets.animation.setVisibility(View.GONE);

        mDelegate = delegate;
    }

    private void logAIReport(String message) {
        CCLog.v("[AI Report Compose]", message);
        CanaryCoreFirebaseManager.kFirebase().recordLog("AI Content Compose Report: " + message);
    }

    /**
     * Clears the result view, then schedules one append per character at 10 + 10·i ms. For "Hi",
     * 'H' appears at 10 ms and 'i' at 20 ms, so a 300-character answer finishes after about 3 s.
     */
    public void updateItem(CCCopilotResult result) {
        outlets.editTextLayout.setVisibility(View.GONE);
        outlets.result.setVisibility(View.VISIBLE);
        outlets.result.setText(result.text);
        outlets.result.setText("");
        for (int i = 0; i < result.text.length(); i++) {
            final int index = i;
            mHandler.postDelayed(() -> outlets.result.append("" + result.text.charAt(index)), 10 + i * 10);
        }
        // The animation is hidden at once, before any scheduled character has appeared.
        outlets.animation.setVisibility(View.GONE);
    }

    public void updateItemWithText(CCFooter footer) {
        outlets.editTextLayout.setVisibility(View.VISIBLE);
        outlets.result.setVisibility(View.GONE);
        outlets.animation.setVisibility(View.GONE);
        outlets.editText.setVisibility(View.VISIBLE);
        outlets.editText.setHint(footer.footer);
        // Refills the field only when a draft exists, so an empty draft leaves the footer hint
        // visible.
        if (!text.isEmpty()) {
            outlets.editText.setText(text);
        }
        // Set callbacks
        outlets.editText.setOnFocusChangeListener((view, focus) -> {
            // The footer hint is replaced on focus and is not restored when focus is lost.
            if (focus) outlets.editText.setHint("Enter 5 words or more");
        });

        outlets.editText.setImeOptions(EditorInfo.IME_ACTION_GO);
        outlets.editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        outlets.editText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                // The draft is stored before validation, so a rejected prompt is still kept for
                // the next bind.
                text = outlets.editText.getText().toString();
                // Returning true consumes Go, so the keyboard stays open while the alert asks for
                // more text; a prompt the utility counts as four words is rejected.
                if (CCNullSafety.nullOrEmpty(text) || CanaryCoreUtilitiesManager.kUtils().getNumberOfWords(text) < 5) {
                    CanaryCorePanesManager.kPanes().showCopilotSayABitMoreAlert();
                    return true;
                }
                // Re-dispatching as Done reaches this same listener, which returns false for it,
                // so the default Done handling closes the keyboard.
                outlets.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                outlets.editTextLayout.setVisibility(View.VISIBLE);
                outlets.result.setVisibility(View.GONE);
                outlets.editText.setVisibility(View.GONE);
                outlets.animation.setVisibility(View.VISIBLE);
                // The delegate receives the field's text; the animation stays visible until
                // another bind changes it.
                mDelegate.needToUpdateFragment(outlets.editText.getText().toString());
                return true;
            }
            return false;
        });
    }
}
