/*
 * Value object pairing a switch's display name with the preference key it controls, equal when
 * both match.
 */
package io.dallelin.android.objects;

import java.util.Objects;

import shared.CCLocalizationManager;

public class CCPreferenceSwitchOption
{
    public int ID = 0;
    public String name = "";
    public String pref = "";

    public CCPreferenceSwitchOption(int ID, String pref)
    {
        this.ID = ID;
        // Resolves the string resource to its localized text once, at construction.
        this.name = CCLocalizationManager.STR(ID);
        this.pref = pref;
    }

    public CCPreferenceSwitchOption(String name, String pref)
    {
        this.name = name;
        this.pref = pref;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CCPreferenceSwitchOption that = (CCPreferenceSwitchOption) o;
        // ID is ignored, so equality depends only on the localized name and the key.
        return Objects.equals(name, that.name) && Objects.equals(pref, that.pref);
    }

    @Override
    public int hashCode() { return Objects.hash(name, pref); }
}
