// Stand-in for Nachos (com.hootsuite.nachos.chip.ChipSpan): a chip drawn in place of its text as a
// rounded pill with an optional round icon and the label, ellipsized to the available width.
package com.hootsuite.nachos.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;

public class ChipSpan extends ImageSpan implements Chip {
    private final CharSequence text;
    private final Drawable icon;
    private final Object data;
    private ColorStateList backgroundColor = ColorStateList.valueOf(Color.LTGRAY);
    private int iconBackgroundColor = Color.TRANSPARENT;
    private int textColor = Color.BLACK;
    private int textSize = -1;
    private int chipHeight = -1;
    private int chipVerticalSpacing;
    private int leftMargin;
    private int rightMargin;
    private int maxAvailableWidth = -1;
    private boolean showIconOnLeft = true;

    /**
     * The context is not read, so the colours start at the fixed values above, whereas the library
     * takes its default colours and sizes from its own resources.
     */
    public ChipSpan(Context context, CharSequence text, Drawable icon, Object data) {
        super(new ColorDrawable(Color.TRANSPARENT));
        this.text = text;
        this.icon = icon;
        this.data = data;
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    @Override
    public Object getData() {
        return data;
    }

    public void setIconBackgroundColor(int color) {
        iconBackgroundColor = color;
    }

    public void setShowIconOnLeft(boolean showIconOnLeft) {
        this.showIconOnLeft = showIconOnLeft;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public void setBackgroundColor(ColorStateList backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setChipHeight(int chipHeight) {
        this.chipHeight = chipHeight;
    }

    public void setChipVerticalSpacing(int chipVerticalSpacing) {
        this.chipVerticalSpacing = chipVerticalSpacing;
    }

    public void setMaxAvailableWidth(int maxAvailableWidth) {
        this.maxAvailableWidth = maxAvailableWidth;
    }

    private TextPaint textPaint(Paint paint) {
        TextPaint textPaint = new TextPaint(paint);
        if (textSize != -1) {
            textPaint.setTextSize(textSize);
        }
        return textPaint;
    }

    private int height(Paint textPaint) {
        return chipHeight != -1 ? chipHeight : Math.round(textPaint.getFontSpacing() * 1.4f);
    }

    /** Width of the pill without margins: padding, icon, label, padding. */
    private int width(Paint textPaint) {
        int height = height(textPaint);
        int width = height / 3 * 2 + (icon != null ? height : 0) + Math.round(textPaint.measureText(text, 0, text.length()));
        return maxAvailableWidth != -1 ? Math.min(width, maxAvailableWidth - leftMargin - rightMargin) : width;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        TextPaint textPaint = textPaint(paint);
        if (fm != null) {
            Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
            int center = (metrics.ascent + metrics.descent) / 2;
            int half = height(textPaint) / 2 + chipVerticalSpacing / 2;
            fm.ascent = fm.top = center - half;
            fm.descent = fm.bottom = center + half;
        }
        return leftMargin + width(textPaint) + rightMargin;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        TextPaint textPaint = textPaint(paint);
        int height = height(textPaint);
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        float chipTop = y + (metrics.ascent + metrics.descent) / 2f - height / 2f;
        RectF pill = new RectF(x + leftMargin, chipTop, x + leftMargin + width(textPaint), chipTop + height);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(backgroundColor.getDefaultColor());
        canvas.drawRoundRect(pill, height / 2f, height / 2f, fill);

        float textLeft = pill.left + height / 3f;
        float textWidth = pill.width() - height / 3f * 2;
        if (icon != null) {
            float iconLeft = showIconOnLeft ? pill.left : pill.right - height;
            fill.setColor(iconBackgroundColor);
            canvas.drawOval(iconLeft, pill.top, iconLeft + height, pill.bottom, fill);
            icon.setBounds(Math.round(iconLeft), Math.round(pill.top), Math.round(iconLeft + height), Math.round(pill.bottom));
            icon.draw(canvas);
            textWidth -= height;
            if (showIconOnLeft) {
                textLeft += height;
            }
        }
        textPaint.setColor(textColor);
        CharSequence label = TextUtils.ellipsize(this.text, textPaint, Math.max(0, textWidth), TextUtils.TruncateAt.END);
        canvas.drawText(label, 0, label.length(), textLeft, y, textPaint);
    }
}
