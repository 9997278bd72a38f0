/*
 * Describes one bottom-menu preference option by display name, preference key and optional
 * session. Equality and hashing use those three fields.
 */
package io.dallelin.android.objects;

import java.util.ArrayList;
import java.util.Objects;

import objects.CCSession;

import shared.CCLocalizationManager;

public class CCPreferenceBottomMenuOption {
    public String name;
    public CCSession session;
    public String pref;
    public int ID;
    public ArrayList<String> subOptionStrings;

    /**
     * Resolves the display name from the localized string for ID; session stays null.
     */
    public CCPreferenceBottomMenuOption(int ID, String pref) {
        this.ID = ID;
        this.name = CCLocalizationManager.STR(ID);
        this.pref = pref;
    }

    /**
     * Leaves ID at 0; subOptionStrings is not set by either constructor.
     */
    public CCPreferenceBottomMenuOption(String name, String pref, CCSession session) {
        this.name = name;
        this.pref = pref;
        this.session = session;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CCPreferenceBottomMenuOption that = (CCPreferenceBottomMenuOption) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(pref, that.pref) &&
                Objects.equals(session, that.session);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, pref, session);
    }
}
