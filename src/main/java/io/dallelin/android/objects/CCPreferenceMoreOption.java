/*
 * Value object for a menu-style preference option: a display name, an optional session name and a
 * type code, with equality and hashing by those three fields.
 */
package io.dallelin.android.objects;

import java.util.Objects;

import shared.CCLocalizationManager;

public class CCPreferenceMoreOption
{
    public int ID = 0;
    public String name = "";
    public String sessionName;
    public int type = 0;

    public CCPreferenceMoreOption(int ID, int type)
    {
        this.ID = ID;
        // The ID is a string resource, resolved to its localized text once here.
        this.name = CCLocalizationManager.STR(ID);
        this.type = type;
    }

    public CCPreferenceMoreOption(String name, int type)
    {
        this.name = name;
        this.type = type;
    }

    public CCPreferenceMoreOption(String name, String sessionName, int type)
    {
        this.name = name;
        this.sessionName = sessionName;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CCPreferenceMoreOption that = (CCPreferenceMoreOption) o;
        // ID is not compared, so options built from different resources that localize to the same
        // text, with the same type, are equal.
        return Objects.equals(sessionName, that.sessionName) && Objects.equals(name, that.name) && type == that.type;
    }

    @Override
    public int hashCode() { return Objects.hash(name, sessionName, type); }
}
