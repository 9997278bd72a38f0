/*
 * Shows a link in URLSpan's own colour and with its click handling, but with no underline.
 */
package core.classes;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link span drawn without an underline.
 */
public class CCURLSpanNoUnderline extends URLSpan {

    public CCURLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Must come after the super call, which turns the underline on.
        ds.setUnderlineText(false);
    }
}
