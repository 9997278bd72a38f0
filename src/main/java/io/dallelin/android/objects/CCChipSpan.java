/*
 * Chip span that carries a CCChipSpanType alongside the base chip's text, icon and data.
 */
package io.dallelin.android.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.hootsuite.nachos.chip.ChipSpan;

import io.dallelin.android.objects.enumerations.CCChipSpanType;

public class CCChipSpan extends ChipSpan {
    /**
     * Not set by the constructor, so it stays null until setType is called.
     */
    CCChipSpanType type;

    //
    // Methods
    //

    public CCChipSpan(@NonNull Context context, CharSequence text, Drawable drawable, Object data) {
        super(context, text, drawable, data);
    }

    //
    // Accessors
    //

    public CCChipSpanType getType() {
        return type;
    }

    public void setType(CCChipSpanType type) {
        this.type = type;
    }
}
