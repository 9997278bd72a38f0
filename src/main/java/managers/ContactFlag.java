/*
 * Distinct bit masks 1, 2 and 4 for contact roles; OR-combinable.
 */
package managers;

public class ContactFlag {

    public static final int CONTACT_FLAG_SELF = 0b1;
    public static final int CONTACT_FLAG_RECEIPIENT = 0b10;
    public static final int CONTACT_FLAG_SENDER = 0b100;

}
