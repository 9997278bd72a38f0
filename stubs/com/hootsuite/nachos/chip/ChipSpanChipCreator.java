// Stand-in for Nachos (com.hootsuite.nachos.chip.ChipSpanChipCreator): makes plain ChipSpans, styled with
// the configured spacing, text size, height and width.
package com.hootsuite.nachos.chip;

import android.content.Context;

import com.hootsuite.nachos.ChipConfiguration;

public class ChipSpanChipCreator implements ChipCreator<ChipSpan> {
    @Override
    public ChipSpan createChip(Context context, CharSequence text, Object data) {
        return new ChipSpan(context, text, null, data);
    }

    @Override
    public void configureChip(ChipSpan chip, ChipConfiguration chipConfiguration) {
        if (chipConfiguration.getChipHorizontalSpacing() != -1) {
            chip.setLeftMargin(chipConfiguration.getChipHorizontalSpacing() / 2);
            chip.setRightMargin(chipConfiguration.getChipHorizontalSpacing() / 2);
        }
        if (chipConfiguration.getChipTextSize() != -1) {
            chip.setTextSize(chipConfiguration.getChipTextSize());
        }
        if (chipConfiguration.getChipHeight() != -1) {
            chip.setChipHeight(chipConfiguration.getChipHeight());
        }
        if (chipConfiguration.getChipVerticalSpacing() != -1) {
            chip.setChipVerticalSpacing(chipConfiguration.getChipVerticalSpacing());
        }
        if (chipConfiguration.getMaxAvailableWidth() != -1) {
            chip.setMaxAvailableWidth(chipConfiguration.getMaxAvailableWidth());
        }
    }
}
