/*
 * Lets the user assign a thread action to each of four slots, and shows the current actions in a
 * disabled preview menu. A tap on labelAction1 to labelAction4 picks the key at index 0 to 3 of
 * allKeys() and opens a single-choice dialog of every action title. Picking an action stores it
 * under that key with setThreadAction and calls refresh. refresh rebuilds the preview menu from
 * actions() and rewrites the four label texts. onDestroy records the custom-thread-actions feature
 * event.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentCustomizeThreadActionsBinding;

import java.util.ArrayList;
import java.util.List;

import managers.CanaryCoreEventsManager;
import managers.CanaryCoreThreadActionsManager;

import objects.CCThreadAction;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

@SuppressWarnings("unused")
public class CustomizeThreadActionsFragment extends CCFragment implements View.OnClickListener {
    private FragmentCustomizeThreadActionsBinding outlets;

    private Menu menu;

    /**
     * Dialog rows follow allActions() order, so the tapped index is turned back into an action
     * with allActions().get(which).
     */
    private void showActionPickerForKey(String kKey) {
        List<CharSequence> actionsList = new ArrayList<>();
        List<CCThreadAction> actions = CanaryCoreThreadActionsManager.kThreadActions().allActions();

        for (CCThreadAction action : actions) {
            actionsList.add(action.title);
        }

        CCThreadAction action = CanaryCoreThreadActionsManager.kThreadActions().threadActionForKey(kKey);
        // When no action is stored for the key, the title of the first action in allActions() is
        // preselected instead.
        String title = action != null ? action.title : CanaryCoreThreadActionsManager.kThreadActions().allActions().get(0).title;
        // Matching is by title; if no title matches, -1 leaves no row checked.
        int currentAction = actionsList.indexOf(title);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        CharSequence[] sequence = actionsList.toArray(new CharSequence[0]);

        builder.setTitle(CCLocalizationManager.STR(R.string.Thread_Actions))
                .setSingleChoiceItems(sequence, currentAction, (dialog, which) -> {
                    CCThreadAction swipe1 = CanaryCoreThreadActionsManager.kThreadActions().allActions().get(which);
                    CanaryCoreThreadActionsManager.kThreadActions().setThreadAction(swipe1, kKey);
                    refresh();
                    dialog.cancel();
                })
                .setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> dialog.cancel());

        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> activity.showDialog(builder.create()));
    }


    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Thread_Actions);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.labelAction1) {
            // Keys are taken by position, so allKeys() needs at least four entries for the fourth
            // label to work.
            showActionPickerForKey(CanaryCoreThreadActionsManager.kThreadActions().allKeys().get(0));
        } else if (id == R.id.labelAction2) {
            showActionPickerForKey(CanaryCoreThreadActionsManager.kThreadActions().allKeys().get(1));
        } else if (id == R.id.labelAction3) {
            showActionPickerForKey(CanaryCoreThreadActionsManager.kThreadActions().allKeys().get(2));
        } else if (id == R.id.labelAction4) {
            showActionPickerForKey(CanaryCoreThreadActionsManager.kThreadActions().allKeys().get(3));
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentCustomizeThreadActionsBinding.inflate(inflater, container, false);
        View root = outlets.getRoot();

        // The preview's menu is kept in a field so that refresh can rebuild it on each call.
        menu = outlets.preview.getMenu();

        outlets.labelAction1.setOnClickListener(this);
        outlets.labelAction2.setOnClickListener(this);
        outlets.labelAction3.setOnClickListener(this);
        outlets.labelAction4.setOnClickListener(this);

        outlets.textViewSection.setText(CCLocalizationManager.STR(R.string.Actions));
        outlets.textViewAction1.setText(CCLocalizationManager.STR(R.string.Action_1));
        outlets.textViewAction2.setText(CCLocalizationManager.STR(R.string.Action_2));
        outlets.textViewAction3.setText(CCLocalizationManager.STR(R.string.Action_3));

        outlets.textViewAction4.setText(CCLocalizationManager.STR(R.string.Action_4));
        outlets.previewSection.setText(CCLocalizationManager.STR(R.string.Preview));


        refresh();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventCustomThreadActions);
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("CustomizeThreadActionsFragment", getContext());
    }

    public void refresh() {
        // Clearing first keeps repeated refresh calls from adding duplicate items.
        menu.clear();
        MenuItem act;
        ArrayList<CCThreadAction> items = CanaryCoreThreadActionsManager.kThreadActions().actions();
        for (CCThreadAction action : items) {
            // Type 10 keeps its type as the menu order
            if (action.type == 10) {
                // Both branches use action.type as the item id. The other branches use order
                // Menu.NONE (0), so those items keep their insertion order, while the type-10
                // item, with order 10, sorts after them.
                act = menu.add(Menu.NONE, action.type, action.type, action.title);
                // Items are disabled so the preview only displays the actions and does not react
                // to taps.
                act.setEnabled(false);
            } else {
                act = menu.add(Menu.NONE, action.type, Menu.NONE, action.title);
                act.setEnabled(false);
            }

            act.setIcon(CCResourceManagerAndroid.getDrawableIDFromKey(action.image));
            // Items show as action icons when there is room, and go to overflow otherwise.
            act.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // The four labels show entries 1 to 4 of actions(), so actions() needs at least five
        // entries. Entry 0 appears only in the preview menu.
        outlets.labelAction1.setText(items.get(1).title);
        outlets.labelAction2.setText(items.get(2).title);
        outlets.labelAction3.setText(items.get(3).title);
        outlets.labelAction4.setText(items.get(4).title);
    }
}
