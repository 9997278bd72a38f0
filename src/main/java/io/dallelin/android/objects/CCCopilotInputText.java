/*
 * Wraps a piece of chat input text, with equality by that text.
 */
package io.dallelin.android.objects;

public class CCCopilotInputText {

    public String text;

    //
    // applicative methods, thru the class constructor
    //
    public CCCopilotInputText(String s) {
        this.text = s;
    }

    //
    // system methods
    //
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CCCopilotInputText)) {
            return false;
        }

        CCCopilotInputText item = (CCCopilotInputText) obj;
        // Equal when both hold the same text, compared by content.
        return (item.text.equals(this.text));
    }

    public String getText() {
        return text;
    }
}
