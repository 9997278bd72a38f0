/*
 * Bit flags for mail categories; the values are powers of two starting at 2, so SOCIAL | UPDATES
 * gives 18, and NONE sets no bit.
 */
package objects.enumerations;

public class GmailSpecialFlags {

    public final static int GMAIL_FLAG_NONE = 0;
    public final static int GMAIL_FLAG_SOCIAL = 2;
    public final static int GMAIL_FLAG_PROMOTIONS = 4;
    public final static int GMAIL_FLAG_PERSONAL = 8;
    public final static int GMAIL_FLAG_UPDATES = 16;
    public final static int GMAIL_FLAG_FORUMS = 32;

}
