/*
 * Integer codes for the action bound to a swipe, with 0 meaning no action.
 */
package objects.enumerations;

public class CCSwipeType {

    public final static int SWIPE_NONE = 0;
    public final static int SWIPE_REPLY = 1;
    public final static int SWIPE_FORWARD = 2;
    public final static int SWIPE_ARCHIVE = 3;
    public final static int SWIPE_DELETE = 4;
    public final static int SWIPE_MOVE = 5;
    public final static int SWIPE_READ = 6;
    public final static int SWIPE_PINNED = 7;
    public final static int SWIPE_STAR = 8;
    public final static int SWIPE_UNSUBSCRIBE = 9;
    public final static int SWIPE_SNOOZE = 10;
    public final static int SWIPE_SPAM = 11;
    public final static int SWIPE_MORE = 12;
    /**
     * Values run 0 through 13 without gaps, so a new code appended at 14 leaves every existing
     * value unchanged.
     */
    public final static int SWIPE_DEFAULT = 13;

}
