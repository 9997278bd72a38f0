/*
 * Value object pairing a notification sound's display name with its preference key, optionally
 * tied to a session; equality and hashing use those three fields.
 */
package io.dallelin.android.objects;

import java.util.Objects;

import objects.CCSession;

public class CCPreferenceNotificationSoundOption
{
    /**
     * No constructor sets it, so it stays 0 and takes no part in equality.
     */
    public int ID = 0;
    public String name = "";
    public String pref = "";
    public CCSession session;

    public CCPreferenceNotificationSoundOption(String name, String pref, CCSession session)
    {
        this.name = name;
        this.pref = pref;
        this.session = session;
    }

    /**
     * Leaves session null; Objects.equals treats two null sessions as equal.
     */
    public CCPreferenceNotificationSoundOption(String name, String pref)
    {
        this.name = name;
        this.pref = pref;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CCPreferenceNotificationSoundOption that = (CCPreferenceNotificationSoundOption) o;
        return Objects.equals(name, that.name) && Objects.equals(pref, that.pref) && Objects.equals(session, that.session);
    }

    @Override
    public int hashCode() { return Objects.hash(name, pref, session); }
}
