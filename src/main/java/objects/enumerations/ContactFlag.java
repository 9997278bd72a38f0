/*
 * Bit flags for a contact's roles; each is a distinct bit, so SELF | SENDER gives 5.
 */
package objects.enumerations;

public class ContactFlag {

    // Type
    public static final int CONTACT_FLAG_SELF = 0x1 << 0;
    public static final int CONTACT_FLAG_RECEIPIENT = 0x1 << 1;
    public static final int CONTACT_FLAG_SENDER = 0x1 << 2;

}
