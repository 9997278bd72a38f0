/*
 * Integer codes for a header kind: none, reply or forward.
 */
package objects.enumerations;

public class CCHeaderType {

    public final static int kHeaderTypeNone = 0;
    public final static int kHeaderTypeReply = 1;
    public final static int kHeaderTypeForward = 2;

}
