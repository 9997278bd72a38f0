package io.dallelin.android.objects;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * Text view whose selected state also controls a trailing close icon.
 */
public class TokenTextView extends MaterialTextView {
    // Constructors //

    public TokenTextView(Context context) {
        super(context);
    }


    public TokenTextView (Context context, AttributeSet attrs) { super(context, attrs); }
    public TokenTextView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public TokenTextView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    // Public methods //

    /**
     * Sets the current view to selected state or not. If the view is selected it shows a close
     * button at its end; when not selected it won't show any close button.
     * @param selected is the current view is selected or not.
     */
    @Override
    public void setSelected(boolean selected){
        super.setSelected(selected);
        // Only the end slot ever gets a drawable. Passing 0 clears a slot, so deselecting removes
        // the close icon and the other three slots stay empty.
        this.setCompoundDrawablesWithIntrinsicBounds(0,0,selected ? R.drawable.ic_close_white_24dp : 0,0);
    }
}
