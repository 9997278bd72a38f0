/*
 * Material text view that stops a failing long click from crashing the app: an
 * IllegalStateException thrown by the superclass is logged as a warning instead of propagating.
 */
package core.classes.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textview.MaterialTextView;

import shared.CCLog;

public class CCSelectableTextView
        extends MaterialTextView
{
    public CCSelectableTextView (Context context)
    {
        super(context);
    }

    public CCSelectableTextView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CCSelectableTextView (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performLongClick ()
    {
        try
        {
            return super.performLongClick();
        }
        catch (IllegalStateException e)
        {
            CCLog.w("[SelectableText]", "Ignored failed selection drag: " + e.getMessage());
            // Returning true reports the long click as handled even though the selection failed.
            return true;
        }
    }
}
