package io.dallelin.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Text field of the app's forms, able to take focus and raise the keyboard on request.
 */
public class CCTextInputEditText extends TextInputEditText {

    public CCTextInputEditText(Context context) {
        super(context);
    }

    public CCTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Focuses the field and shows the keyboard once the field is in its window.
     */
    public void showAndFocusKeyboard() {
        post(() -> {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
}
