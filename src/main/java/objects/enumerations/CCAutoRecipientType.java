/*
 * Integer codes choosing an automatic recipient field: none, Cc or Bcc.
 */
package objects.enumerations;

public class CCAutoRecipientType {

    public final static int kAutoRecipientNone = 0;
    public final static int kAutoRecipientCc = 1;
    public final static int kAutoRecipientBcc = 2;

}
