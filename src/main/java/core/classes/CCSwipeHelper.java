/*
 * Draws what shows behind a RecyclerView row while it is swiped. It draws a coloured strip from
 * the row edge to the drag offset, an optional icon scaled by drag distance, and optional white
 * label text, and it vibrates once the drag passes half the row width. renderSwipe takes its
 * colour, text and icon from the CCSwipe it receives and draws onto the supplied canvas. It
 * changes the supplied paint's colour and text size as it goes, so the caller's paint keeps those
 * settings afterwards.
 */
package core.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.shared.CCColorManagerAndroid;
import core.shared.CCResourceManagerAndroid;

import managers.CanaryCoreThemeManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCSwipe;

public class CCSwipeHelper {
    /**
     * This is the fraction of row width the horizontal drag must reach before the swipe's own
     * colour is used and vibration becomes possible.
     */
    public static final float kSwipeThreshold = 0.5f;
    public static final float kSwipeMagnification = 0.5f;

    public static void renderSwipe(CCSwipe inSwipe, Canvas inCanvas, Paint inPaint, RecyclerView.ViewHolder inHolder, float dX,float dY){
        View canvas = inHolder.itemView;
        float insetHeight = (float)canvas.getBottom()-(float)canvas.getTop();

        float canvasWidth = (float) canvas.getWidth();
        // Both offsets are divided by the row width, so on a 1000-pixel row a dX of -600 gives a
        // magnitude of 0.6, which is past the threshold.
        float magnitude = dX / canvasWidth ;
        float heightMagnitude = dY / canvasWidth;
        float justifiedMagnitude = Math.abs(magnitude);
        float justifiedHMagnitude = Math.abs(heightMagnitude);

        float canvasTop = (float) canvas.getTop();
        float canvasLeft = (float) canvas.getLeft();
        float canvasRight =(float)canvas.getRight();
        float canvasBottom = (float) canvas.getBottom();

        if(justifiedMagnitude > kSwipeThreshold){
            inPaint.setColor(CCColorManagerAndroid.hexToColor(inSwipe.color).toArgb());
        } else {
            if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
                inPaint.setColor(Color.DKGRAY);
            } else {
                inPaint.setColor(Color.LTGRAY);
            }
        }

        // Icon grows with the swipe distance until the threshold is reached
        float imageInset = Math.min(kSwipeThreshold, justifiedMagnitude * kSwipeMagnification / kSwipeThreshold);
        // imageInset lies between 0 and 0.5, so the icon height runs from an eighth to a quarter
        // of the row height. For example, magnitude 0.3 on a 200-pixel row gives an inset of 0.3
        // and an iconSize of (0.3+0.5)*200/4 = 40.
        float iconSize = (imageInset + 0.5f) * insetHeight / 4;
        float imageWidth = 0;
        if(inSwipe.image != null){
            Drawable drawable = CCResourceManagerAndroid.getDrawableForSwipe(inSwipe.image.id);
            // The width keeps the drawable's intrinsic aspect ratio; with no image it stays 0, and
            // the text still uses imageLeft.
            imageWidth = iconSize * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        }
        // The icon is centred vertically, and the same margin, (insetHeight - iconSize)/2, is
        // reused as its gap from whichever row edge the swipe exposes.
        float imageY = canvasTop + (insetHeight - iconSize) / 2f;
        float imageBottom = canvasBottom - (insetHeight - iconSize) / 2f;
        float imageLeft ;
        float imageRight ;
        if(dX>0){
            imageLeft = canvasLeft + (insetHeight - iconSize) / 2f;
            imageRight = imageLeft + imageWidth;
        } else {
            imageRight=canvasRight - (insetHeight - iconSize) / 2f;
            imageLeft = imageRight -imageWidth;
        }

        float imageText;

        if(dX>0){

            RectF rect = new RectF(canvasLeft,canvasTop,dX,canvasBottom);
            imageText = imageY + 16;
            inCanvas.drawRect(rect, inPaint);
        }else{
            // For a left swipe dX is negative, so the strip runs from dX + canvasRight to
            // canvasRight; e.g. right edge 1000 and dX -300 give 700 to 1000.
            RectF rect = new RectF(dX + canvasRight, canvasTop, canvasRight, canvasBottom);

            imageText = imageY + 16;
            inCanvas.drawRect(rect, inPaint);
        }

        if(inSwipe.text != null){
            inPaint.setColor(Color.WHITE);
            inPaint.setTextSize(32);
            float textLeft = imageLeft;

            inCanvas.drawText(inSwipe.text, textLeft, imageText, inPaint);
        }
        // Vibration requires a mostly horizontal drag, with the vertical offset below half the
        // width, plus the swipe-vibration preference. It fires on every call made while these
        // conditions hold.
        if(justifiedMagnitude >= kSwipeThreshold && justifiedHMagnitude < kSwipeThreshold && CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SWIPE_VIBRANT)){
            Vibrator b = (Vibrator)CanaryCoreContextManager.kApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            VibrationEffect vibrationEffect1 = VibrationEffect.createOneShot(50, 255);
            b.vibrate(vibrationEffect1);
        }

        // The icon is drawn last, so it sits above both the strip and the text.
        if(inSwipe.image != null) {
            Drawable drawable = CCResourceManagerAndroid.getDrawableForSwipe(inSwipe.image.id);
            drawable.setBounds((int) imageLeft, (int) imageY, (int) imageRight, (int) imageBottom);
            drawable.draw(inCanvas);
        }
    }
}
