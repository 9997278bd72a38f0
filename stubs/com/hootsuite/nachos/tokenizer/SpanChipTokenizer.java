// Stand-in for Nachos (com.hootsuite.nachos.tokenizer.SpanChipTokenizer): a chip is a span of type C over
// its label, made and styled by the ChipCreator.
package com.hootsuite.nachos.tokenizer;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.hootsuite.nachos.ChipConfiguration;
import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipCreator;

public class SpanChipTokenizer<C extends Chip> implements ChipTokenizer {
    private final Context context;
    private final ChipCreator<C> chipCreator;
    private final Class<C> chipClass;

    public SpanChipTokenizer(Context context, ChipCreator<C> chipCreator, Class<C> chipClass) {
        this.context = context;
        this.chipCreator = chipCreator;
        this.chipClass = chipClass;
    }

    @Override
    public CharSequence terminateToken(CharSequence text, Object data) {
        C chip = chipCreator.createChip(context, text, data);
        // An empty label keeps the token's text in the field, so the chip still has a place.
        SpannableString chipText = new SpannableString(TextUtils.isEmpty(chip.getText()) ? text : chip.getText());
        chipText.setSpan(chip, 0, chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chipText;
    }

    @Override
    public void applyConfiguration(Editable text, ChipConfiguration chipConfiguration) {
        for (C chip : text.getSpans(0, text.length(), chipClass)) {
            chipCreator.configureChip(chip, chipConfiguration);
        }
    }
}
