package classes;

/**
 * A local read/unread override for one uid, kept until the folder's sync count passes syncCount.
 */
public class FlagState {
    public long uid;
    public boolean isUnread;
    public int syncCount;
}
