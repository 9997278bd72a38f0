/*
 * Lets the user choose which swipe action is bound to the leading and the trailing primary swipe,
 * and toggle the vibrant-swipe preference. onCreateView binds the two CCSwipeView rows, wires
 * their taps to this fragment and calls refresh to draw the current bindings. A tap goes through
 * onClick to showActionsPickerForKey with the key "leadingPrimary" or "trailingPrimary". That
 * method lists every swipe title in a single-choice dialog, and a pick stores the chosen swipe
 * under that key through CCSwipeManager, then redraws both rows. Destroying the fragment records
 * the custom-swipes feature event.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.classes.views.CCSwipeView;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentCustomizeSwipeActionsBinding;

import java.util.ArrayList;
import java.util.List;

import managers.CCSwipeManager;
import managers.CanaryCoreEventsManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCSwipe;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

@SuppressWarnings("unused")
public class CustomizeSwipeActionsFragment extends CCFragment implements View.OnClickListener {
    private FragmentCustomizeSwipeActionsBinding outlets;

    public CCSwipeView leadingPrimary;
    public CCSwipeView trailingPrimary;

    private void didPressLeadingPrimary() {
        showActionsPickerForKey("leadingPrimary");
    }

    private void didPressTrailingPrimary() {
        showActionsPickerForKey("trailingPrimary");
    }

    /**
     * The dialog rows are the allSwipes() titles in list order, so the row index `which` maps
     * straight back to allSwipes().get(which) in the click handler. That mapping holds only while
     * allSwipes() keeps the same order between opening the dialog and picking a row.
     */
    private void showActionsPickerForKey(String kKey) {
        List<CharSequence> actionsList = new ArrayList<>();
        List<CCSwipe> swipes = CCSwipeManager.kSwipes().allSwipes();

        for (CCSwipe swipe : swipes) {
            actionsList.add(swipe.title);
        }

        CCSwipe swipe = CCSwipeManager.kSwipes().swipeForKey(kKey);

        // indexOf compares titles, so the first swipe with an equal title is preselected. If no
        // title matches, the result is -1 and the dialog opens with no row checked.
        int currentAction = actionsList.indexOf(swipe.title);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        CharSequence[] sequence = actionsList.toArray(new CharSequence[0]);

        builder.setTitle(CCLocalizationManager.STR(R.string.Swipe_Actions))
                .setSingleChoiceItems(sequence, currentAction, (dialog, which) -> {
                    // The handler fetches the list again by the tapped index instead of holding
                    // the earlier one, and saves the swipe under the key captured when the dialog
                    // was opened.
                    CCSwipe swipe1 = CCSwipeManager.kSwipes().allSwipes().get(which);
                    CCSwipeManager.kSwipes().setSwipe(swipe1, kKey);
                    // Redraws both rows so the new binding shows before the dialog closes.
                    refresh();
                    dialog.cancel();
                })
                .setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> dialog.cancel());

        // The dialog is handed to the current activity's showDialog rather than shown by the
        // builder itself.
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> activity.showDialog(builder.create()));
    }

    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Swipe_Actions);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dispatches on the tapped view's id. Ids other than the two swipe rows are ignored.
        if (id == R.id.leadingPrimary) {
            didPressLeadingPrimary();
        } else if (id == R.id.trailingPrimary) {
            didPressTrailingPrimary();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentCustomizeSwipeActionsBinding.inflate(inflater, container, false);
        View root = outlets.getRoot();

        leadingPrimary = outlets.leadingPrimary;
        // The icon views are attached here, before refresh runs at the end of this method.
        leadingPrimary.imageView = outlets.leadingIcon;

        trailingPrimary = outlets.trailingPrimary;
        trailingPrimary.imageView = outlets.trailingIcon;

        outlets.sectionLeft.setText(CCLocalizationManager.STR(R.string.Left_Swipes));
        outlets.sectionRight.setText(CCLocalizationManager.STR(R.string.Right_Swipes));
        leadingPrimary.setOnClickListener(this);
        trailingPrimary.setOnClickListener(this);

        outlets.emailText1.setText(CCLocalizationManager.STR(R.string.Email));
        outlets.emailText2.setText(CCLocalizationManager.STR(R.string.Email));

        outlets.vibrantSwitch.setChecked(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SWIPE_VIBRANT));
        // Each toggle writes the preference at once, so there is no separate save step.
        outlets.vibrantSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SWIPE_VIBRANT, isChecked));

        // Must run after leadingPrimary and trailingPrimary are assigned above, because refresh
        // dereferences both fields.
        refresh();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recorded once per fragment instance, when it is destroyed.
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventCustomSwipes);
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("CustomizeSwipeActionsFragment", getContext());
    }

    /**
     * Reads the current leading and trailing bindings from the manager. Calling this before
     * onCreateView has set the two fields would hit null views.
     */
    public void refresh() {
        leadingPrimary.updateWithSwipe(CCSwipeManager.kSwipes().leadingPrimary());
        trailingPrimary.updateWithSwipe(CCSwipeManager.kSwipes().trailingPrimary());
    }
}
