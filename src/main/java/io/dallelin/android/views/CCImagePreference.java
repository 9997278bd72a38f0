/*
 * Preference whose every constructor replaces its row layout with image_preference, so the row
 * uses that layout however the preference is created, from code or from XML attributes. Binding
 * adds nothing to the default behaviour of Preference.
 */
package io.dallelin.android.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import io.dallelin.android.R;

public class CCImagePreference extends Preference {
    // Overridden Methods

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    // Constructors

    public  CCImagePreference(Context context) {
        super(context);
        // Set after super so it overrides any layout chosen by the base constructor or its
        // attributes.
        setLayoutResource(R.layout.image_preference);
    }

    public CCImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.image_preference);
    }

    public CCImagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.image_preference);
    }

    public CCImagePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.image_preference);
    }
}
