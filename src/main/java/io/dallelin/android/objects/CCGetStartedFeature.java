/*
 * Holds the title, description, icon resource ID and tint value for one feature entry. The
 * three-argument constructor delegates with a tint of 0.
 */
package io.dallelin.android.objects;

public class CCGetStartedFeature {
    public String featureTitle;
    public String featureDescription;
    public int featureIconId;
    public int featureIconTint;

    public CCGetStartedFeature(String title, String description, int imgId)
    {
        this(title, description, imgId, 0);
    }

    public CCGetStartedFeature(String title, String description, int imgId, int tintId)
    {
        featureTitle = title;
        featureDescription = description;
        featureIconId = imgId;
        featureIconTint = tintId;
    }
}
