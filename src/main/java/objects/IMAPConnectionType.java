/*
 * Integer codes for IMAP connection security: plain, STARTTLS upgrade, or SSL.
 */
package objects;

public class IMAPConnectionType {

    public static final int CLEAR = 0;
    public static final int STARTTLS = 2;
    public static final int SSL = 4;
}
