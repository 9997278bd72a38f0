/*
 * Holds the current theme's colors as hex strings in public fields and refills them from one of
 * two fixed palettes. updateColor asks isDarkMode which palette to use and overwrites every color
 * field in one pass, so callers read the fields after calling it. shouldInvert combines the stored
 * invert-level preference with dark mode. The class is abstract and its own isDarkMode throws a
 * RuntimeException, so updateColor and shouldInvert work only through a subclass that overrides
 * it.
 */
package shared.impls;

import managers.preferences.CanaryCorePreferencesManager;

/**
 * Theme and color manager.
 *
 * Description:
 *
 * Holds the colors for the current theme. Components use this to get the desired colors
 * for the current theme.
 *
 */
public abstract class CCThemeManagerImplementation {

    /**
     * Color strings start with "#" followed by six or eight hex digits. They stay null until
     * updateColor or other code assigns them, because nothing initializes them at declaration.
     */
    public String systemBlueColor;
    public String systemPinkColor;
    public String systemOrangeColor;
    public String systemGreenColor;
    public String systemPurpleColor;
    public String transparent;
    public String textColor;
    public String threadBackground;
    public String navBackground;
    public String separator;
    public String barColor;
    public String cardColor;
    public String sectionColor;
    public String itemSelected;

    /**
     * These fields are filled by the same updateColor pass as the fields above. Only the
     * dark/light choice changes which literal each one gets.
     */
    public String themeColor;
    public String colorBackground;
    public String colorAccent;
    public String colorPrimaryDark;
    public String colorPrimary;
    public String colorSelection;
    public String featureCardColor;
    public String grayIconColor;

    /**
     * Checks to see if the current theme is dark
     * @return true if the theme is dark.
     */
    public boolean isDarkMode() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Checks the invert level preference to see if colors should be inverted.
     * @param onInvert value used when the invert level is 1; inversion is active when it is false.
     * @return true if colors should be inverted.
     */
    public boolean shouldInvert(boolean onInvert) {
        // The level read here selects one of three behaviours. A level of 0 always inverts, a
        // level of 1 depends on onInvert, and any other level never inverts.
        int inversionLevel = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_INVERT_LEVEL);
        boolean activeInversion = false;
        if (inversionLevel == 0) {
            activeInversion = true;
        } else if (inversionLevel == 1) {
            // With level 1, onInvert true gives false and onInvert false gives true. For example,
            // level 1 with onInvert false in dark mode returns true.
            activeInversion = !onInvert;
        }

        // Inversion only ever applies in dark mode. In light mode this returns false whatever the
        // preference says.
        return (this.isDarkMode() && activeInversion);
    }

    /**
     * Updates the colors being used for the current mode
     */
    public void updateColor() {
        // isDarkMode is read once, so a single call always yields one consistent palette. The
        // fields are never left mixed between the two modes.
        boolean dark = this.isDarkMode();
        if(dark) {

            // Dark palette. colorPrimary, colorAccent, themeColor, itemSelected, sectionColor and
            // featureCardColor get the same values in both branches; the others differ.
            this.colorPrimary = "#0078D7";
            this.colorSelection = "#052034";

            this.colorPrimaryDark = "#000000";
            this.colorAccent = "#0078D7";
            this.colorBackground = "#000000";

            this.themeColor = "#0078D7";

            this.itemSelected = "#eeeeee";
            this.sectionColor = "#FF6E6E6E";

            this.cardColor = "#000000";

            this.barColor = "#080808";
            this.separator = "#333333";

            this.navBackground = "#000000";

            this.threadBackground = "#101010";
            this.textColor = "#FFFFFF";

            this.systemBlueColor = "#0a84ff";
            this.systemPinkColor = "#ff375f";
            this.systemOrangeColor = "#ff9f0a";
            this.systemGreenColor = "#30d158";
            this.systemPurpleColor = "#bf5af2";

            this.transparent = "#00000000";
            this.grayIconColor = "#c0c0c0";

            this.featureCardColor = "#5D5CDE";
        }
        else {
            // Light palette. Any field added to the class needs an assignment in both branches, or
            // it keeps its value from the previous mode.
            this.colorPrimary = "#0078D7";
            this.colorSelection = "#ddf0ff";

            this.colorPrimaryDark = "#FFFFFF";
            this.colorAccent = "#0078D7";
            this.colorBackground = "#FFFFFF";

            this.themeColor = "#0078D7";

            this.itemSelected = "#eeeeee";
            this.sectionColor = "#FF6E6E6E";

            this.cardColor = "#FFFFFF";

            this.barColor = "#ffffff";
            this.separator = "#cccccc";

            this.navBackground = "#ffffff";

            this.threadBackground = "#ffffff";
            this.textColor = "#000000";

            this.systemBlueColor = "#007ae1";
            this.systemPinkColor = "#ff2d55";
            this.systemOrangeColor = "#ff9500";
            this.systemGreenColor = "#34c759";
            this.systemPurpleColor = "#af52de";

            this.transparent = "#000000";
            this.grayIconColor = "#808080";

            this.featureCardColor = "#5D5CDE";
        }
    }

    public void updateIconType() {
        throw new RuntimeException("Stub!!");
    }

    public void updateThemFileIfNeeded() {
        throw new RuntimeException("Stub!!");
    }

    public void updateTheme() {
        throw new RuntimeException("Stub!!");
    }

    public void registerSystemThemeChangeListener() {
        throw new RuntimeException("Stub!!");
    }

    public void updateDynamicTheme() {
        throw new RuntimeException("Stub!!");
    }

    public boolean isSystemTheme() {
        throw new RuntimeException("Stub!!");
    }

    public void applyThemeForDrawable(Object drawable, Object themeManager) {
        throw new RuntimeException("Stub!!");
    }

    public void applyThemeForToolbar(Object toolbar, Object themeManager) {
        throw new RuntimeException("Stub!!");
    }

    public void applyThemeForMenu(Object menu, Object themeManager) {
        throw new RuntimeException("Stub!!");
    }

    public int getColor(Object activity, int color) {
        throw new RuntimeException("Stub!!");
    }

    public boolean matchSystemColor() {
        throw new RuntimeException("Stub!!");
    }

    public int iconType() {
        throw new RuntimeException("Stub!!");
    }
}
