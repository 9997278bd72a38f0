/*
 * Binds one row of the copilot adjust list from a CCCopilotToneObject and turns taps into calls on
 * CCCopilotAdjustDelegate. update picks one of three behaviours from the object's title and tag.
 * The "Translate" row opens a bottom sheet of languages built by adjustMenuForCopilot, and the
 * chosen language is mapped to an operation code before it reaches the delegate. Every tap path
 * ends by asking the delegate to dismiss the adjust UI.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCCopilotToneObject;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.ViewHolderAdjustCopilotSettingBinding;
import io.dallelin.android.fragments.blocks.CCCopilotAdjustDelegate;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.sheets.CCBottomSheet;

import managers.CanaryCoreCopilotManager;

import shared.CCLocalizationManager;

public class AdjustCopilotSettingViewHolder extends RecyclerView.ViewHolder {
    private ViewHolderAdjustCopilotSettingBinding outlets;
    private CCCopilotAdjustDelegate mDelegate;

    public AdjustCopilotSettingViewHolder(@NonNull View itemView, CCCopilotAdjustDelegate delegate) {
        super(itemView);
        this.outlets = ViewHolderAdjustCopilotSettingBinding.bind(itemView);
        this.mDelegate = delegate;
    }

    private void adjustMenuForCopilot() {
        CCBottomSheet sheet = new CCBottomSheet();

        // Each supported language string is both the sheet's action title and the key passed to
        // languageOperationForTitle, so the text shown is exactly the text looked up.
        for (String s : CCLocalizationManager.kLocale().supportedlanguages()) {
            sheet.addAction(s, () -> {
                mDelegate.didPressAdjustOperation(CanaryCoreCopilotManager.kCopilot().languageOperationForTitle(s));
                mDelegate.dismissAdjustCopilot();
                sheet.dismiss();
            });
        }

        // The sheet is shown from the activity the panes manager reports as current, cast to
        // CCActivity to reach its support fragment manager; an activity of another type would
        // throw ClassCastException here.
        CanaryCorePanesManager.kPanes().withCurrentActivity(act -> {
            CCActivity activity = (CCActivity) act;
            sheet.show(activity.getSupportFragmentManager(), "Copilot/language");
        });
    }

    public void update(CCCopilotToneObject toneObject) {
        // The check is on the literal title, so a row titled exactly "Translate" gets the language
        // dropdown whatever its tag; the null check sends untitled rows to the tag branches.
        if (toneObject.title != null && toneObject.title.equals("Translate")) {
            outlets.textView.setText("English");
            outlets.dropdown.setVisibility(View.VISIBLE);

            // Click listeners are replaced on every update, so a recycled holder does not keep the
            // previous row's action.
            outlets.getRoot().setOnClickListener(v -> {
                this.adjustMenuForCopilot();
            });

        } else if (toneObject.tag == 1) {
            // Tag 1 asks for a redraft instead of an adjust operation
            outlets.getRoot().setOnClickListener(v -> {
                this.mDelegate.didPressRedraft();
                this.mDelegate.dismissAdjustCopilot();
            });

            outlets.textView.setText(toneObject.title);
        } else {
            outlets.getRoot().setOnClickListener(v -> {
                mDelegate.didPressAdjustOperation(toneObject.tag);
                mDelegate.dismissAdjustCopilot();
            });

            outlets.textView.setText(toneObject.title);
        }

        outlets.avatar.setImageResource(toneObject.res);
    }
}
