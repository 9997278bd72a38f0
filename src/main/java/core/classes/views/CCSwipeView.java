/*
 * Swipe action backdrop that fills itself with the swipe's hex color and shows the swipe's icon in
 * its image view, or clears that image view when the swipe has no icon.
 */
package core.classes.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import core.shared.CCColorManagerAndroid;
import core.shared.CCResourceManagerAndroid;
import core.shared.CCUtilityManagerAndroid;

import objects.CCSwipe;

public class CCSwipeView
        extends ConstraintLayout
{
    public CCSwipeView(Context context)
    {
        super(context);
    }

    public CCSwipeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CCSwipeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * This field is not assigned in this class; a caller must set it before calling
     * updateWithSwipe, which writes to it.
     */
    public ImageView imageView;

    public void updateWithSwipe(CCSwipe swipe)
    {
        // swipe.color is parsed as a hex string by hexToColor.
        setBackgroundColor(CCColorManagerAndroid.hexToColor(swipe.color).toArgb());

        Drawable drawable = null;
        // A swipe without an image leaves drawable null, which clears the image view below.
        if (swipe.image != null)
        {
            drawable = CCResourceManagerAndroid.getDrawableForSwipe(swipe.image.id);
            DrawableCompat.setTint(CCUtilityManagerAndroid.copyOfImage(drawable), Color.WHITE);
        }

        imageView.setImageDrawable(drawable);
    }
}
