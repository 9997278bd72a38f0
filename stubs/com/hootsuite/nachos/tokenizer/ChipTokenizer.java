// Stand-in for Nachos (com.hootsuite.nachos.tokenizer.ChipTokenizer): turns a token into chip text and
// styles the chips of a text.
package com.hootsuite.nachos.tokenizer;

import android.text.Editable;

import com.hootsuite.nachos.ChipConfiguration;

public interface ChipTokenizer {
    CharSequence terminateToken(CharSequence text, Object data);

    void applyConfiguration(Editable text, ChipConfiguration chipConfiguration);
}
