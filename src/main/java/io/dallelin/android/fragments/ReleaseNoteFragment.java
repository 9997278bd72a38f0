/*
 * Bottom sheet that shows release notes: a features section, a fixes section and two header
 * titles, all passed through the constructor and applied in onCreateView. Empty sections are
 * hidden, and when both are empty the plain text lines fill the features slot instead. The sheet
 * opens fully expanded, and the continue button dismisses it.
 */
package io.dallelin.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentReleaseNoteBinding;

import java.util.List;

import objects.CCNullSafety;

import shared.CCAnalyticsManager;

public class ReleaseNoteFragment extends BottomSheetDialogFragment {

    FragmentReleaseNoteBinding outlets;
    String features;
    String bugs;
    List<String> titles;
    List<String> text;

    /**
     * With the no-argument constructor every field stays null, so both sections are hidden and the
     * layout keeps its own titles.
     */
    public ReleaseNoteFragment() {
    }

    /**
     * The lists are stored as given; titles is used only when it holds at least two entries.
     */
    public ReleaseNoteFragment(String features, String bugs, List titles, List text) {
        this.features = features;
        this.bugs = bugs;
        this.titles = titles;
        this.text = text;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        outlets = FragmentReleaseNoteBinding.inflate(inflater, container, false);
        CoordinatorLayout releaseNote = outlets.getRoot();

        // Populate Layout
        outlets.featuresText.setText(features);

        if (CCNullSafety.nullOrEmpty(features)) {
            outlets.featureLayoutTitle.setVisibility(View.GONE);
            outlets.featuresText.setVisibility(View.GONE);
        }

        if (CCNullSafety.nullOrEmpty(bugs)) {
            outlets.fixesLayoutTitle.setVisibility(View.GONE);
            outlets.fixesText.setVisibility(View.GONE);
        }

        outlets.fixesText.setText(bugs);

        // If both bugs and features are empty and we have text lines, show them as the feature text so there is something
        if(CCNullSafety.nullOrEmpty(features) && CCNullSafety.nullOrEmpty(bugs) && text != null && !text.isEmpty()){
            //put all text into a custom string
            StringBuilder myString = new StringBuilder();
            // Each line gets a trailing newline and trim drops the last one, so ["A", "B"] becomes
            // "A\nB". Only featuresText is made visible here; its section title stays hidden.
            for (String key : text) {
                myString.append(key).append("\n");
            }
            outlets.featuresText.setText(myString.toString().trim());
            outlets.featuresText.setVisibility(View.VISIBLE);
        }

        // Index 0 fills the welcome text and index 1 the release note heading; any further entries
        // are ignored, and a single title leaves both as they are.
        if (titles != null && titles.size() > 1) {
            outlets.ReleaseNoteText.setText(titles.get(1));
            outlets.WelcomeText.setText(titles.get(0));
        }

        outlets.btnContinue.setOnClickListener(view -> {
            dismiss();
        });

        // Each time the dialog is shown, the sheet is forced into the expanded state so its whole
        // content is visible without dragging.
        getDialog().setOnShowListener(dialog -> {

            BottomSheetDialog d = (BottomSheetDialog) dialog;

            View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return releaseNote;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen(this.getClass().getSimpleName(), getContext());
    }
}
