package io.dallelin.android.objects;

/**
 * Value object for a settings row that shows a text and edits it in a dialog.
 */
public class CCPreferencesEditText
{
    public String title;
    public String text;
    public int type;

    public CCPreferencesEditText(String title, String text, int type)
    {
        this.title = title;
        this.text = text;
        this.type = type;
    }
}
