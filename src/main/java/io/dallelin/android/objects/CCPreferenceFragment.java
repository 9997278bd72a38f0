/*
 * Base preference screen whose hooks subclasses override to build their preferences and update a
 * menu, with list indentation and string lookup shared by all of them.
 */
package io.dallelin.android.objects;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import core.managers.CanaryCoreContextManager;

public class CCPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        // This function can be overriden in subclasses!!
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Padding is in raw pixels, not dp, so the left inset's physical size varies with screen
        // density.
        getListView().setPadding(24, 0, 0, 0);
    }

    /**
     * Reads through the application context, so it works even when the fragment is not attached to
     * an activity.
     */
    public String getLocalString(int STR_ID) {
        return CanaryCoreContextManager.kApplicationContext().getResources().getString(STR_ID);
    }

    public void updateOptionsMenu(Menu menu) {
        // This function can be overriden to update the menu.
    }
}
