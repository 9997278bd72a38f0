/*
 * Int codes for SMTP connection security: clear, STARTTLS or SSL.
 */
package objects;

public class SMTPConnectionType {
    public static final int CLEAR = 0;

    public static final int STARTTLS = 2;

    public static final int SSL = 4;

}
