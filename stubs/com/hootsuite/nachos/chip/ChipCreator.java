// Stand-in for Nachos (com.hootsuite.nachos.chip.ChipCreator): makes the chip for a token and styles it.
package com.hootsuite.nachos.chip;

import android.content.Context;

import com.hootsuite.nachos.ChipConfiguration;

public interface ChipCreator<C> {
    C createChip(Context context, CharSequence text, Object data);

    void configureChip(C chip, ChipConfiguration chipConfiguration);
}
