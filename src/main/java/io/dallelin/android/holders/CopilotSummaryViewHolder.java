/*
 * Shows the conversation-summary card for a mail thread. updateItemWithThread draws the collapsed
 * "summarize" prompt; tapping it checks that the Copilot feature is unlocked, asks the copilot
 * manager to summarize the thread, and passes the text or error to updateItemWithResult. The
 * copilot manager stores, per thread id, whether the summary is expanded, and a tap on a shown
 * summary toggles that state. Thumbs-up and thumbs-down votes are stored per reply id. setThread
 * and setReplyId should be called before updateItemWithResult, because expandSummary, the feedback
 * buttons and the expand toggle read those fields.
 */
package io.dallelin.android.holders;

import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderCopilotSummaryBinding;

import managers.CCFeatureType;
import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreFeatureManager;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCThread;

import shared.CCLocalizationManager;
import shared.CCLog;

public class CopilotSummaryViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderCopilotSummaryBinding outlets;
    /**
     * Bound to the constructing thread's Looper; schedules the per-character typing of the
     * summary.
     */
    private Handler mHandler = new Handler();
    /**
     * While null, expandSummary returns false and the expand toggle does nothing.
     */
    private CCThread thread;
    /**
     * While null, no feedback listeners are wired and updateSummaryOptions hides both thumbs.
     */
    private String replyId;

    public CopilotSummaryViewHolder(View view) {
        super(view);
        outlets = ViewHolderCopilotSummaryBinding.bind(view);

        // Adds the report menu to the selection toolbar of the summary text, so selected summary
        // text can be reported.
        var callback = new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater menuInflater = actionMode.getMenuInflater();
                menuInflater.inflate(R.menu.report_ai_menu, menu);
                return true;
            }
            @Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {return false;}
            @Override public void onDestroyActionMode(ActionMode actionMode) {}
            @Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_report) {
                    int min = outlets.summaryView.getSelectionStart();
                    int max = outlets.summaryView.getSelectionEnd();
                    CharSequence studentName = outlets.summaryView.getText().subSequence(min, max);
                    logAIReport(studentName.toString());
                    Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), "Thanks for reporting this!", Toast.LENGTH_SHORT).show();
                    actionMode.finish();
                    return true;
                }
                return false;
            }
        };
        outlets.summaryView.setCustomSelectionActionModeCallback(callback);
    }

    /**
     * Expansion is read from the copilot manager by thread id, so it survives rebinding of this
     * holder.
     */
    private boolean expandSummary() {
        if (thread == null) return false;
        return CanaryCoreCopilotManager.kCopilot().hasExpandedSummaryForTid(thread.tid);
    }

    private void logAIReport(String message) {
        CCLog.v("[AI Report Summaries]", message);
        CanaryCoreFirebaseManager.kFirebase().recordLog("AI Content Report Summaries: " + message);
    }

    private void setUpFeedbackButton() {
        // Without a reply id, the thumbs get no new listeners and their icons are not refreshed.
        if (replyId == null) return;
        updateFeedbackButton();

        // Callbacks
        outlets.thumbUp.setOnClickListener(view -> {
            // A thumbs-up is recorded as +1 and a thumbs-down as -1; each click then re-reads the
            // stored value to redraw both icons.
            int feedback = 1;
            CanaryCoreCopilotManager.kCopilot().debugSummaryForId(replyId, feedback);
            updateFeedbackButton();
        });
        outlets.thumbDown.setOnClickListener(view -> {
            int feedback = -1;
            CanaryCoreCopilotManager.kCopilot().debugSummaryForId(replyId, feedback);
            updateFeedbackButton();
        });
    }

    private void updateFeedbackButton() {
        // A value of 1 fills the up icon and -1 fills the down icon; any other value shows both as
        // outlines.
        int feedback = CanaryCoreCopilotManager.kCopilot().feedbackForReplyId(replyId);
        if (feedback == 1) {
            outlets.thumbUp.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsup_fill));
            outlets.thumbDown.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsdown));
        }
        else if (feedback == -1) {
            outlets.thumbUp.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsup));
            outlets.thumbDown.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsdown_fill));
        }
        else {
            outlets.thumbUp.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsup));
            outlets.thumbDown.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_hand_thumbsdown));
        }
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public void setThread(CCThread thread) {
        this.thread = thread;
    }

    public void updateItemWithResult(String result, boolean animating) {
        // Visibility is set first from the stored expansion state, then the feedback buttons are
        // wired.
        updateSummaryOptions(expandSummary());
        setUpFeedbackButton();
        outlets.openButton.setImageDrawable(CCUtilityManagerAndroid.getTintedImage(R.drawable.ic_chevron_right, R.color.material_on_background_disabled));
        outlets.layout.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.frame));
        // INVISIBLE, unlike GONE, keeps this view's layout space while it holds the full result
        // text.
        outlets.summaryViewTemp.setVisibility(View.INVISIBLE);
        outlets.icon.setVisibility(View.VISIBLE);
        outlets.progressbar.setVisibility(View.GONE);
        outlets.textView.setText(CCLocalizationManager.STR(R.string.Conversation_Summary));
        outlets.summaryView.setText("");
        outlets.summaryViewTemp.setText(result);
        if (animating) {
            // Each character i is appended at 50 + 50·i ms, so a 100-character summary is complete
            // after 5050 ms.
            for (int i = 0; i < result.length(); i++) {
                final int index = i;
                mHandler.postDelayed(() -> outlets.summaryView.append("" + result.charAt(index)), 50 + i * 50);
            }
        }
        else {
            // Without animation, the whole text is set at once.
            outlets.summaryView.setText(result);
        }

        // Callback
        outlets.getRoot().setOnClickListener(v -> {
            // Toggles the stored expansion for this thread id, then reapplies visibility from the
            // new state.
            if (thread != null) {
                CanaryCoreCopilotManager.kCopilot().toggleSummaryStateForTid(thread.tid);
                updateSummaryOptions(expandSummary());
            }
        });
    }

    /**
     * Resets the card to its "summarize this conversation" prompt: the summary is cleared and
     * hidden, and the thumbs are hidden.
     */
    public void updateItemWithThread(CCThread thread) {
        outlets.summaryView.setText("");
        outlets.summaryViewTemp.setText("");
        outlets.summaryViewBox.setVisibility(View.GONE);
        outlets.icon.setVisibility(View.VISIBLE);
        outlets.progressbar.setVisibility(View.GONE);
        outlets.openButton.setVisibility(View.INVISIBLE);
        outlets.thumbUp.setVisibility(View.GONE);
        outlets.thumbDown.setVisibility(View.GONE);
        outlets.layout.setBackground(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_frame));
        outlets.textView.setText(CCLocalizationManager.STR(R.string.Summarize_this_conversation));
        outlets.icon.setImageDrawable(CanaryCoreContextManager.kApplicationContext().getDrawable(R.drawable.ic_baseline_auto_fix_high_24));

        // Callback
        outlets.getRoot().setOnClickListener(view -> {
            // If the Copilot feature is locked, the premium pane is opened and no request is made.
            if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeCopilot)) {
                CanaryCorePanesManager.kPanes().showPremiumPane();
                return;
            }
            var result = CanaryCoreCopilotManager.kCopilot().summaryResultForTid(thread.tid);
            // No request is sent if a summary is already stored for the thread or if a request is
            // running; the visible progress bar marks a running request.
            if (result != null || outlets.progressbar.getVisibility() == View.VISIBLE) return;
            outlets.progressbar.setVisibility(View.VISIBLE);
            outlets.icon.setVisibility(View.GONE);
            CanaryCoreCopilotManager.kCopilot().summarizeThread(thread, thread.senderEmail(), (copilotResult, error, copilotThread) -> {
                // With an error and no result, the reply id is cleared so no feedback is offered,
                // the error text is typed out as the summary, and the title goes back to the
                // prompt.
                if (error != null && copilotResult == null) {
                    setReplyId(null);
                    updateItemWithResult(error.error, true);
                    outlets.textView.setText(CCLocalizationManager.STR(R.string.Summarize_this_conversation));
                    return;
                }
                // The reply id must be set before updateItemWithResult, which wires the feedback
                // buttons from it.
                setReplyId(copilotResult.replyId);
                updateItemWithResult(copilotResult.text, true);
            });
        });
    }

    public void updateSummaryOptions(boolean isVisible) {
        // When expanded, the open chevron becomes INVISIBLE; when collapsed, the summary box is
        // GONE.
        outlets.summaryViewBox.setVisibility(isVisible? View.VISIBLE : View.GONE);
        outlets.openButton.setVisibility(isVisible? View.INVISIBLE : View.VISIBLE);
        // Feedback is shown only when the card is expanded, a reply id exists, and the
        // help-improve-Copilot preference is on.
        var showFeedback = isVisible && replyId != null && CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_HELP_IMPROVE_COPILOT);
        outlets.thumbUp.setVisibility(showFeedback? View.VISIBLE : View.GONE);
        outlets.thumbDown.setVisibility(showFeedback? View.VISIBLE : View.GONE);
    }

}
