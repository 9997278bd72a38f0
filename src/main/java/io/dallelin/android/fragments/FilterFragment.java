/*
 * Builds a dialog of filter check boxes from CCFolderFilter.sectionedFilters(). The first
 * section's filters go into checkBoxGroup under a General heading and toggle independently. A
 * second section's filters, when present, go into radioGroup under a Gmail heading and are kept to
 * at most one active. Every change reaches CCFolderFilter at once, so Done only closes the dialog.
 */
package io.dallelin.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

import classes.CCFilter;
import classes.CCFolderFilter;
import classes.CCSection;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;

import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.DialogFilterBinding;

import java.util.ArrayList;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class FilterFragment extends DialogFragment {

    DialogFilterBinding outlets;
    /**
     * The active Gmail filter and its box, used by toggleGmailFilter to switch off the previous
     * choice; both are null when none is active.
     */
    private CCFilter lastGmailFilter;
    private MaterialCheckBox lastGmailChecked;

    public void addFilterOptions() {
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            ArrayList<CCSection> sections = CCFolderFilter.sectionedFilters();

            if (sections.size() > 1) {
                ArrayList<CCFilter> gmailOrPriority = (ArrayList<CCFilter>) sections.get(1).items;
                MaterialTextView textView = new MaterialTextView(activity);

                textView.setText(R.string.Gmail);
                this.outlets.radioGroup.addView(textView);

                for (CCFilter filter : gmailOrPriority) {
                    MaterialCheckBox button = new MaterialCheckBox(activity);
                    button.setText(filter.title);

                    // The box found active while building becomes the tracked choice, so checking
                    // another box first switches this one off.
                    boolean isChecked = CCFolderFilter.isFilterActive(filter);
                    if (isChecked) {
                        this.lastGmailChecked = button;
                        this.lastGmailFilter = filter;
                    }

                    button.setChecked(isChecked);
                    // A click listener rather than a checked-change listener, so unchecking the
                    // previous box in toggleGmailFilter does not run this handler again.
                    button.setOnClickListener(view -> toggleGmailFilter(filter, button));
                    this.outlets.radioGroup.addView(button);
                }
            }

            CCSection section = sections.get(0);

            MaterialTextView textView = new MaterialTextView(activity);

            textView.setText(CCLocalizationManager.STR(R.string.General));
            textView.setPadding(0, 0, 0, CCResourceManagerAndroid.marginInPx(8));

            this.outlets.checkBoxGroup.addView(textView);

            for (CCFilter filter : (ArrayList<CCFilter>) section.items) {
                MaterialCheckBox box = new MaterialCheckBox(activity);
                box.setText(filter.title);
                // The initial state is set before the listener is attached, so building the list
                // toggles no filter.
                box.setChecked(CCFolderFilter.isFilterActive(filter));
                box.setOnCheckedChangeListener((compoundButton, b) -> CCFolderFilter.toggleFilter(filter));
                this.outlets.checkBoxGroup.addView(box);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.getActivity());

        // Get the layout inflater
        LayoutInflater inflater = this.getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        this.outlets = DialogFilterBinding.inflate(inflater, null, false);
        builder.setView(this.outlets.getRoot());
        builder.setTitle(CCLocalizationManager.STR(R.string.Filtered_By));

        // Needs outlets, so it must follow the inflation above.
        this.addFilterOptions();

        builder.setPositiveButton(CCLocalizationManager.STR(R.string.Done), (dialog, id) -> {
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("FilterFragment", this.getContext());
    }

    /**
     * Runs after the click has flipped the box, so isChecked() is the new state. Example: with A
     * active and B checked, A is toggled off and its box unchecked, B becomes tracked and is
     * toggled on; unchecking B clears the tracking and toggles B off.
     */
    public void toggleGmailFilter (CCFilter filter, MaterialCheckBox checkBox) {
        if (checkBox.isChecked()) {
            if (this.lastGmailFilter != null) {
                CCFolderFilter.toggleFilter(this.lastGmailFilter);
                this.lastGmailChecked.setChecked(false);
            }

            this.lastGmailChecked = checkBox;
            this.lastGmailFilter = filter;
        }
        else {
            this.lastGmailChecked = null;
            this.lastGmailFilter = null;
        }

        CCFolderFilter.toggleFilter(filter);
    }
}
