/*
 * Per-mailbox message counters with a text summary and an equality check.
 */
package objects;

public class CCMailboxCount {
	
	// MARK: - Public Properties
	public String mailbox;
	public long numForward;
	public long numOpened;
	public long numReceived;
	public long numReply;
	public long numSent;
	public long replyTime;
	
	// MARK: - Public Methods
	public String description() {
		return "Mailbox Count: [" + mailbox + "], " + numReceived + ", " + numSent + ", " + numReply + "," + replyTime + ", " + numOpened;
	}
	
	/**
	 * Compares only the mailbox names, with nulls handled; all counters are ignored, and any other
	 * type gives false.
	 */
	public boolean isEqual(Object otherObject) {
		if (otherObject instanceof CCMailboxCount) {
			return CCNullSafety.nullSafeEquals(((CCMailboxCount) otherObject).mailbox, mailbox);
		}
		return false;
	}
}
