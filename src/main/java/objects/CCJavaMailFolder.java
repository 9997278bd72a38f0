/*
 * Wraps one JavaMail folder, treated as an IMAPFolder, and adds open and close bookkeeping, a busy
 * flag and idle tracking so the folder can close itself when unused. Callers mark it busy with
 * busy() before work and free() after, which stamps the last-use time. selfClose() reads that time
 * to decide whether to close now or check again later. Open state is set both by the open and
 * close methods and by a connection listener, so it follows the folder even when the server or
 * JavaMail opens or closes it.
 */
package objects;

import async.DelayedExecutor;
import async.SerialExecutor;

import com.google.common.util.concurrent.AtomicDouble;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.ResyncData;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.event.MailEvent;
import javax.mail.search.MessageIDTerm;

import shared.CCLog;

public class CCJavaMailFolder {
	
	// MARK: - Private
	private final Folder folder;
	private final String userName;
	private final String sessionName;
	private final SerialExecutor folderExecutor;
	private final AtomicBoolean isBusy;
	/**
	 * Epoch milliseconds when the last open attempt began; 0 means no open is in progress or
	 * active, which folderUpTime relies on.
	 */
	private final AtomicDouble startTime;
	/**
	 * Epoch milliseconds of the last free() call; 0 means the folder has never been freed.
	 */
	private final AtomicDouble lastUsed;
	
	private boolean isConnecting;
	private boolean isOpened;
	private final String TAG = "[JavaMailFolder]";
	
	// MARK: - Lifecycle
	public CCJavaMailFolder(Folder folder, String userName, String sessionName, SerialExecutor folderExecutor) {
		this.folder = folder;
		this.userName = userName;
		this.sessionName = sessionName;
		this.folderExecutor = folderExecutor;
		this.isBusy = new AtomicBoolean(false);
		this.startTime = new AtomicDouble(0);
		this.lastUsed = new AtomicDouble(0);
		
		
		// The listener keeps isOpened and isConnecting in line with the folder's real state,
		// including closes that JavaMail makes on its own; the middle handler ignores its event.
		folder.addConnectionListener(new CCConnectionListener(
			event -> {
				CCLog.d(CCJavaMailFolder.this.TAG, sessionName + " " + userName + " " + folder.getFullName() + " Opened");
				CCJavaMailFolder.this.isOpened = true;
				CCJavaMailFolder.this.isConnecting = false;
			},
			event -> {},
			event -> {
				CCLog.d(CCJavaMailFolder.this.TAG, sessionName + " " + userName + " " + folder.getFullName() + " Closed");
				CCJavaMailFolder.this.isOpened = false;
				CCJavaMailFolder.this.isConnecting = false;
			}
		));
	}
	
	// MARK: - Public
	public AppendUID[] appendUIDMessages(Message[] messages) throws MessagingException {
		return getFolder().appendUIDMessages(messages);
	}
	public void busy() {
		isBusy.set(true);
	}
	
	public void close() throws MessagingException {
		if (!isOpen()) {
			return;
		}
		
		// The finally block resets state even when close fails, so a later open() is not blocked
		// by a stale isOpened or isConnecting; the error is still rethrown to the caller.
		try {
			folder.close();
		} catch (Exception err) {
			CCLog.e(TAG, sessionName + " " + userName + " " + folder.getFullName() + " Error closing", err);
			throw err;
		} finally {
			isOpened = false;
			isConnecting = false;
			startTime.set(0);
		}
	}
	
	public Object doCommand(IMAPFolder.ProtocolCommand arg) throws MessagingException {
		return getFolder().doCommand(arg);
	}
	
	public void expunge() throws MessagingException {
		getFolder().expunge();
	}
	
	public void fetch(Message[] messages, FetchProfile profile) throws MessagingException {
		getFolder().fetch(messages, profile);
	}
	
	public Double folderUpTime() {
		// Returns seconds since the open began, or 0 when not opened; for example, a start 4500 ms
		// ago gives 4.5.
		return startTime.get() != 0.0 ? (System.currentTimeMillis() - startTime.get()) / 1000.0 : 0.0;
	}
	
	public void forceClose() throws MessagingException {
		getFolder().forceClose();
	}
	
	public void free() {
		isBusy.set(false);
		// selfClose compares against this time, so a folder freed within the last 30 seconds is
		// kept open.
		lastUsed.set(System.currentTimeMillis());
	}
	
	public IMAPFolder getFolder() {
		// The cast fails with ClassCastException if the wrapped folder is not an IMAPFolder, so
		// every delegating method here requires an IMAP folder.
		return (IMAPFolder)folder;
	}
	
	public String getFullName() {
		return getFolder().getFullName();
	}
	
	public Message getMessageByUID(long uid) throws MessagingException {
		return getFolder().getMessageByUID(uid);
	}
	
	public Message[] getMessagesByUID(long[] uids) throws MessagingException {
		return getFolder().getMessagesByUID(uids);
	}
	
	public Message[] getMessagesByUIDChangedSince(int start, long end, long modSeq) throws MessagingException {
		return getFolder().getMessagesByUIDChangedSince(start, end, modSeq);
	}
	
	public long getUID(Message message) throws MessagingException {
		return getFolder().getUID(message);
	}
	
	public long getUIDValidity() throws MessagingException {
		return getFolder().getUIDValidity();
	}
	
	public boolean isBusy() {
		return isBusy.get();
	}
	
	public boolean isOpen() {
		return folder.isOpen();
	}
	
	public List<MailEvent> open(int mode, ResyncData data) throws MessagingException {
		// Unlike open(), this variant has no guard against an open already in progress. It returns
		// the resync events from the server for the supplied ResyncData.
		isConnecting = true;
		startTime.set(System.currentTimeMillis());
		
		try {
			return getFolder().open(mode, data);
		} catch (Exception err) {
			CCLog.e(TAG, sessionName + " " + userName + " " + folder.getFullName() + " Error connecting", err);
			isOpened = false;
			isConnecting = false;
			startTime.set(0);
			throw err;
		}
	}
	
	public void open() throws MessagingException {
		// isConnecting stays true after folder.open returns until the listener's opened handler
		// clears it, so this guard also blocks a second open racing the first.
		if (isOpened || isConnecting) {
			return;
		}
		
		isConnecting = true;
		startTime.set(System.currentTimeMillis());
		try {
			folder.open(Folder.READ_WRITE);
		} catch (Exception err) {
			CCLog.e(TAG, sessionName + " " + userName + " " + folder.getFullName() + " Error connecting", err);
			isOpened = false;
			isConnecting = false;
			startTime.set(0);
			throw err;
		}
	}
	
	public void reopen() throws MessagingException {
		close();
		try {
			// The 300 ms pause sits between close and open; if the thread is interrupted, the flag
			// is restored and the open still goes ahead.
			Thread.sleep(300);
		} catch (InterruptedException err) {
			CCLog.e(TAG, sessionName + " " + userName + " " + folder.getFullName() + " Error sleeping", err);
			Thread.currentThread().interrupt();
		}
		open();
	}
	
	public Message[] search(MessageIDTerm term) throws MessagingException {
		return getFolder().search(term);
	}
	
	public double secondsSinceLastUse() {
		double lastUsedTime = lastUsed.get();
		if (lastUsedTime == 0) {
			// A folder that was never freed reports Double.MAX_VALUE, so it exceeds any idle
			// threshold.
			return Double.MAX_VALUE;
		}
		return (System.currentTimeMillis() - lastUsedTime) / 1000.0;
	}
	
	public void selfClose() {
		// A busy folder returns without rescheduling, so closing it later needs another call to
		// selfClose.
		if (isBusy.get()) {
			return;
		}
		
		try {
			IMAPFolder folder = getFolder();
			if (folder == null || !folder.isOpen()) {
				return;
			}
			
			// If the folder was used within the last 30 seconds, the same check is scheduled again
			// 30 seconds later; for example, last use 10 s ago means a retry at 40 s idle. With
			// lastUsed still 0 the difference is huge, so the folder closes at once.
			if (System.currentTimeMillis() - lastUsed.get() < 30000) {
				DelayedExecutor.getInstance().executeDelayed(this::selfClose, 30000, TimeUnit.MILLISECONDS);
				return;
			}
			
			try {
				close();
			} catch (MessagingException err) {
				CCLog.e(TAG, sessionName + " " + userName + " " + folder.getFullName() + " Error closing", err);
			}
		} catch (Exception err) {
			CCLog.e(TAG, "Error in selfClose", err);
		}
	}
}
