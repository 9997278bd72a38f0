package io.dallelin.android.sheets;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import core.managers.CanaryCoreContextManager;
import core.shared.CCColorManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.SheetBottomBinding;

import java.util.ArrayList;

import managers.preferences.CanaryCorePreferencesManager;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

/**
 * Rows are built one per action in list order, so a tapped row runs the action at the same index.
 */
public class CCBottomSheet extends BottomSheetDialogFragment {

    private ListView listView;
    /**
     * Read only when the view is created. Actions added after onCreateView do not appear until the
     * view is created again.
     */
    private ArrayList<CCBottomSheetAction> actions = new ArrayList<>();
    private SheetBottomBinding outlets;

    public CCBottomSheet() { }

    /**
     * Adds an action to this bottom sheet unless an action with the same title is already present.
     *
     * @param title the title of the action to be viewed
     * @param block already encapsulated action block
     */
    public void addAction(String title, CCBottomSheetActionBlock block) {
        CCBottomSheetAction a = new CCBottomSheetAction(title, block);

        // Equality compares titles only, so an action whose title already exists is dropped even
        // if its block differs.
        if (!actions.contains(a))
            actions.add(new CCBottomSheetAction(title, block));
    }

    /**
     * Adds an action to this bottom sheet without preventing duplicates in the list.
     *
     * @param title the title of the action to be viewed
     * @param block already encapsulated action block
     */
    public void addActionForMinimiseDraft(String title, CCBottomSheetActionBlock block) {
        actions.add(new CCBottomSheetAction(title, block));
    }

    /**
     * Gets the number of actions in this bottom sheet
     *
     * @return the length of the actions being viewed
     */
    public int length() {
        if (actions == null) {
            return 0;
        }

        return actions.size();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = SheetBottomBinding.inflate(inflater, container, false);
        View view = outlets.getRoot();
        listView = outlets.listView;
        ArrayList<Object> list = new ArrayList<>();

        for (CCBottomSheetAction action : actions) {
            // Titles that contain the localized send-later text, or that equal the purchase
            // username, are drawn in the accent colour.
            if (action.title.contains(CCLocalizationManager.STR(LocalStrings.Send_Later_at)) || action.title.equals(CCPurchaseManager.kPurchase().username())) {
                int color;

                // The system accent colour exists only from API 31 (S). Older releases, or users
                // not matching the system colour, get the fixed blue.
                if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_APP_MATCH_SYSTEM_COLOR)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    color = ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), android.R.color.system_accent1_500);
                }
                else {
                    color = Color.parseColor(CCColorManagerAndroid.BLUE_COLOR);
                }

                SpannableString spannableString = new SpannableString(action.title);
                // The colour span covers the whole title.
                spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), 0);
                list.add(spannableString);
            }
            else {
                list.add(action.title);
            }
        }

        // An Object list lets Strings and SpannableStrings mix. ArrayAdapter sets CharSequence
        // items directly, so the colour spans are kept.
        ArrayAdapter<Object> itemsAdapter = new ArrayAdapter<>(getContext(), R.layout.listview_items_style, list);
        listView.setAdapter(itemsAdapter);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // The list holds exactly one entry per action in the same order, so position indexes
            // actions directly.
            CCBottomSheetAction action = actions.get(position);

            if (action != null && action.actionBlock != null) {
                action.actionBlock.call();
            }
        });
        return view;
    }
}
