/*
 * Six int constants numbered 0 to 5, one per preference category, held in a plain class rather
 * than an enum.
 */
package io.dallelin.android.objects.enumerations;

public class PreferencesType {

    public static final int OPTION_TYPES_GENERAL = 0;
    public static final int OPTION_TYPES_APPEARANCE = 1;
    public static final int OPTION_TYPES_SECURITY = 2;
    public static final int OPTION_TYPES_ACCOUNTS = 3;
    public static final int OPTION_TYPES_ADVANCED = 4;
    public static final int OPTION_TYPES_PER_ACCOUNT_SETTING = 5;
}
