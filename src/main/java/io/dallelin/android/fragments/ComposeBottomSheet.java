/*
 * Builds a bottom sheet of actions: one per minimised compose draft to resume it, one to start a
 * new message, and one to cancel.
 */
package io.dallelin.android.fragments;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.sheets.CCBottomSheet;

import java.util.ArrayList;

import shared.CCLocalizationManager;

public class ComposeBottomSheet extends CCBottomSheet {

    ArrayList<ComposeFragment> drafts;

    /**
     * Leaves drafts null and adds no actions; populate needs a non-null drafts list.
     */
    public ComposeBottomSheet() {}
    public ComposeBottomSheet(ArrayList<ComposeFragment> drafts) {
        this.drafts = drafts;
        this.populate();
    }

    public void populate() {
        for(ComposeFragment draft : this.drafts) {
            // Labels are the Edit string, ": ", then the subject, or the No_Subject string when
            // the subject is empty.
            String sub = draft.getSubject();
            addActionForMinimiseDraft(
                    CCLocalizationManager.STR(R.string.Edit)
                            + ": "
                            + (sub.isEmpty() ? CCLocalizationManager.STR(R.string.No_Subject) : sub),
                    () -> {
                        // The sheet is dismissed before the draft's pane is resumed.
                        this.dismiss();
                        CanaryCorePanesManager.kPanes().resumeComposePane(draft);
                    }
            );
        }

        this.addAction(CCLocalizationManager.STR(R.string.Compose_New_Message),
                () -> {
                    // Here the compose pane is opened first and the sheet dismissed after.
                    CanaryCorePanesManager.kPanes().showComposePaneForDataObject(null);
                    this.dismiss();
                }
        );

        this.addAction(CCLocalizationManager.STR(R.string.Cancel),
                () -> {this.dismiss();}
        );
    }
}
