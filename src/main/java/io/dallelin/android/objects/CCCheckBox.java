/*
 * Checkbox widget type that only adds a constructor taking a Context.
 */
package io.dallelin.android.objects;

import android.content.Context;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CCCheckBox extends AppCompatCheckBox {
    //
    // MARK: Constructor
    //
    public CCCheckBox(Context context) {
        super(context);
    }
}
