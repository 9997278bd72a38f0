/*
 * Integer codes for actions on a thread, numbered without gaps from none at 0 to a separator entry
 * at 14.
 */
package objects.enumerations;

public class ThreadActionType {

    public final static int kThreadActionNone = 0;
    /**
     * These codes differ from the swipe codes: archive is 1 here but SWIPE_ARCHIVE is 3, so values
     * from the two sets cannot be swapped for each other.
     */
    public final static int kThreadActionArchive = 1;
    public final static int kThreadActionDelete = 2;
    public final static int kThreadActionMove = 3;
    public final static int kThreadActionPin = 4;
    public final static int kThreadActionStar = 5;
    public final static int kThreadActionUnsubscribe = 6;
    public final static int kThreadActionSnooze = 7;
    public final static int kThreadActionReply = 8;
    public final static int kThreadActionSpam = 9;
    public final static int kThreadActionMore = 10;
    public final static int kThreadActionReplyAll = 11;
    public final static int kThreadActionForward = 12;
    public final static int kThreadActionReadStatus = 13;
    public final static int kThreadActionSeparator = 14;

}
