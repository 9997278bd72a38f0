/*
 * Pairs a checkbox name with an integer type, both public and set by the constructor.
 */
package io.dallelin.android.objects;

public class CCPreferenceCheckBox {
    public String name;
    public int type;

    public CCPreferenceCheckBox(String name, int type)
    {
        this.name = name;
        this.type = type;
    }
}
