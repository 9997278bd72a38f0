// Stand-in for Nachos (com.hootsuite.nachos.NachoTextView): a MultiAutoCompleteTextView whose recipients
// become chips. Typing a chip terminator turns the text before it (back to the previous chip) into a chip
// and drops the terminator; every terminator behaves this way whatever behaviour number it is added
// with. Picking a suggestion turns the current token into a chip carrying the picked item as its data;
// chipifyAllUnterminatedTokens turns each run of text between chips into a chip. Chips are styled through
// the tokenizer with the field's available width; the other ChipConfiguration values are unset (-1).
package com.hootsuite.nachos;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.tokenizer.ChipTokenizer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NachoTextView extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener {
    public interface OnChipClickListener {
        void onChipClick(Chip chip, MotionEvent event);
    }

    private final Set<Character> chipTerminators = new HashSet<>();
    private ChipTokenizer chipTokenizer;
    private OnChipClickListener chipClickListener;
    private boolean chipifying;

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                int start = tokenStart((Spanned) text, cursor);
                while (start < cursor && Character.isWhitespace(text.charAt(start))) {
                    start++;
                }
                return start;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                int end = cursor;
                while (end < text.length() && !chipTerminators.contains(text.charAt(end)) && chipAt((Spanned) text, end) == null) {
                    end++;
                }
                return end;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                return text;
            }
        });
        super.setOnItemClickListener(this);
        addTextChangedListener(new TextWatcher() {
            private int changeStart;
            private int changeEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeStart = start;
                changeEnd = start + count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!chipifying) {
                    chipifyTerminatedTokens(s, changeStart, changeEnd);
                }
            }
        });
    }

    public void addChipTerminator(char terminator, int behavior) {
        chipTerminators.add(terminator);
    }

    public void setChipTokenizer(ChipTokenizer chipTokenizer) {
        this.chipTokenizer = chipTokenizer;
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        chipClickListener = listener;
    }

    /** The chips in the field, in text order. */
    public List<Chip> getAllChips() {
        Spanned text = getText();
        Chip[] chips = text.getSpans(0, text.length(), Chip.class);
        Arrays.sort(chips, Comparator.comparingInt(text::getSpanStart));
        return Arrays.asList(chips);
    }

    public void chipifyAllUnterminatedTokens() {
        Editable text = getText();
        if (chipTokenizer == null) {
            return;
        }
        chipifying = true;
        try {
            // From the end backwards, so the offsets of the runs still to do stay valid.
            int end = text.length();
            while (end > 0) {
                int start = tokenStart(text, end);
                chipify(text, start, end, end);
                Chip previous = chipAt(text, start - 1);
                end = previous == null ? 0 : text.getSpanStart(previous);
            }
            chipTokenizer.applyConfiguration(text, chipConfiguration());
        } finally {
            chipifying = false;
        }
    }

    private void chipifyTerminatedTokens(Editable text, int from, int to) {
        if (chipTokenizer == null) {
            return;
        }
        chipifying = true;
        try {
            int end = Math.min(to, text.length());
            for (int i = from; i < end; i++) {
                if (chipTerminators.contains(text.charAt(i)) && chipAt(text, i) == null) {
                    int start = tokenStart(text, i);
                    int length = chipify(text, start, i, i + 1);
                    end += length - (i + 1 - start);
                    i = start + length - 1;
                }
            }
            chipTokenizer.applyConfiguration(text, chipConfiguration());
        } finally {
            chipifying = false;
        }
    }

    /** Replaces text[start, replaceEnd) by a chip of the trimmed token text[start, tokenEnd), or by nothing when it is blank. */
    private int chipify(Editable text, int start, int tokenEnd, int replaceEnd) {
        String token = text.subSequence(start, tokenEnd).toString().trim();
        CharSequence chip = token.isEmpty() ? "" : chipTokenizer.terminateToken(token, null);
        text.replace(start, replaceEnd, chip);
        return chip.length();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (chipTokenizer == null || getAdapter() == null || position < 0) {
            return;
        }
        Object item = getAdapter().getItem(position);
        Editable text = getText();
        int cursor = getSelectionEnd();
        int start = tokenStart(text, cursor);
        int end = cursor;
        while (end < text.length() && !chipTerminators.contains(text.charAt(end)) && chipAt(text, end) == null) {
            end++;
        }
        chipifying = true;
        try {
            text.replace(start, end, chipTokenizer.terminateToken(convertSelectionToString(item), item));
            chipTokenizer.applyConfiguration(text, chipConfiguration());
        } finally {
            chipifying = false;
        }
    }

    /** The chip is made in onItemClick, which also knows the picked item. */
    @Override
    protected void replaceText(CharSequence text) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (chipClickListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            Chip chip = chipAt(getText(), getOffsetForPosition(event.getX(), event.getY()));
            if (chip != null) {
                chipClickListener.onChipClick(chip, event);
            }
        }
        return super.onTouchEvent(event);
    }

    private ChipConfiguration chipConfiguration() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return new ChipConfiguration(-1, -1, -1, -1, width > 0 ? width : -1);
    }

    /** Start of the token that ends at position: the end of the last chip before it, or 0. */
    private static int tokenStart(Spanned text, int position) {
        int start = 0;
        for (Chip chip : text.getSpans(0, position, Chip.class)) {
            start = Math.max(start, text.getSpanEnd(chip));
        }
        return Math.min(start, position);
    }

    /** The chip covering the character at position, if any. */
    private static Chip chipAt(Spanned text, int position) {
        if (position < 0 || position >= text.length()) {
            return null;
        }
        Chip[] chips = text.getSpans(position, position + 1, Chip.class);
        return chips.length > 0 ? chips[0] : null;
    }
}
