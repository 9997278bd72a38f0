/*
 * Integer codes for a thread kind: none, reply or forward.
 */
package objects.enumerations;

public class CCThreadType {

    public final static int kThreadTypeNone = 0;
    public final static int kThreadTypeReply = 1;
    public final static int kThreadTypeForward = 2;

}
