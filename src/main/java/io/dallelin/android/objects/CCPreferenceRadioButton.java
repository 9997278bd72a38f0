/*
 * Checkbox preference that keeps the checkbox behaviour and stored checked state but swaps its
 * widget area for a radio-button layout, applied the same way by every constructor.
 */
package io.dallelin.android.objects;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import io.dallelin.android.R;

public class CCPreferenceRadioButton extends CheckBoxPreference {
    public CCPreferenceRadioButton(Context context) {
        super(context);
        initialize();
    }

    public CCPreferenceRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CCPreferenceRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CCPreferenceRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        // Only the widget slot is replaced; the title and summary layout stays the default one.
        setWidgetLayoutResource(R.layout.preference_radio_button);
    }

}
