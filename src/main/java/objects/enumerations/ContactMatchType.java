/*
 * Integer codes naming what a contact match used: mailbox, display name or full name.
 */
package objects.enumerations;

public class ContactMatchType {

    public static final int kContactMatchTypeMailbox = 0;
    public static final int kContactMatchTypeDisplayName = 1;
    public static final int kContactMatchTypeFullName = 2;

}
