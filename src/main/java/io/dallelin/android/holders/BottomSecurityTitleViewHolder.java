/*
 * Binds a section header in the bottom security list. It sets the title from the CCSection, hides
 * the separator on the first row, and tints the title with either the system accent colour or the
 * app's fixed blue.
 */
package io.dallelin.android.holders;

import android.graphics.Color;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import core.managers.CanaryCoreContextManager;
import core.shared.CCColorManagerAndroid;

import io.dallelin.android.databinding.ViewHolderBottomSecurityTitleBinding;

import managers.preferences.CanaryCorePreferencesManager;

public class BottomSecurityTitleViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderBottomSecurityTitleBinding outlets;
    Runnable refresh;

    public BottomSecurityTitleViewHolder(View itemView) {
        super(itemView);
        this.outlets = ViewHolderBottomSecurityTitleBinding.bind(itemView);
    }

    public void setRunnableRefresh(Runnable r) {
        this.refresh = r;
    }

    public void updatewithItem(CCSection item, int index) {
        // Only index 0 touches the separator, using INVISIBLE, so the header keeps its space but
        // no line is drawn above the first section.
        if(index == 0) {
            this.outlets.separator.setVisibility(View.INVISIBLE);
        }

        this.outlets.textTitle.setVisibility(View.VISIBLE);
        this.outlets.textTitle.setText(item.title);

        //Add default theme for pre-S devices
        if(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_APP_MATCH_SYSTEM_COLOR) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // system_accent1_500 exists from Android 12 (API S). The accent is used only when the
            // match-system-colour preference is on and the device is at least that level;
            // otherwise the blue branch runs.
            this.outlets.textTitle.setTextColor(ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), android.R.color.system_accent1_500));
        } else {
            int blueColor = Color.parseColor(CCColorManagerAndroid.BLUE_COLOR);
            this.outlets.textTitle.setTextColor(blueColor);
        }
    }
}
