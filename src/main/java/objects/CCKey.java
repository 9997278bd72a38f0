/*
 * Identifies one message across folders and sessions: a UID and UIDVALIDITY pair, or a message id,
 * depending on type, plus gid and flags. A precomputed hash is built at construction, and the key
 * tracks whether its mid is in its folder's movingMids set. Changes to gid or flags mark the key
 * dirty and persist it through CCRealm.
 */
package objects;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import managers.CanaryCoreAccountsManager;

import shared.CCRealm;

public class CCKey {
	
	// MARK: - Static Properties
	private static int tempUID = Integer.MAX_VALUE;
	/**
	 * Lazily filled by getLocalAccounts with double-checked locking, so the accounts manager is
	 * looked up once.
	 */
	private static CanaryCoreAccountsManager kLocalAccounts = null;
	
	// MARK: - Public Properties
	public String cachedParentKey;
	public AtomicInteger pk;
	public String folder;
	public String mid;
	public String session;
	public int type;
	public long gid;
	public int gFlags;
	public int renderAttempts;
	/**
	 * Fixed at construction; later changes to uid, folder or the other fields do not update it.
	 */
	public AtomicInteger calcHash;
	public AtomicBoolean isPersistent = new AtomicBoolean(false);
	public AtomicBoolean needsDeletion = new AtomicBoolean(false);
	public AtomicBoolean isDirty = new AtomicBoolean(true);
	public long uid;
	public long validity;
	
	// MARK: - Common Inits
	public CCKey(long uid, long validity, String folder, String mid, String session, int type, long gid, int gFlags) {
		this.uid = uid;
		this.validity = validity;
		this.folder = folder;
		this.mid = mid;
		this.session = session;
		this.type = type;
		this.gid = gid;
		this.gFlags = gFlags;
		this.renderAttempts = 0;
		
		// Type 0 keys hash on folder, session, uid, validity and type; other types use mid in
		// place of uid and validity. For example, INBOX, session s, uid 5, validity 9 and type 0
		// hash the string "INBOX_s_5_9_0".
		if (type == 0) {
			String hashString = folder + "_" + session + "_" + uid + "_" + validity + "_" + type;
			this.calcHash = new AtomicInteger(hashString.hashCode());
		} else {
			String hashString = folder + "_" + session + "_" + mid + "_" + type;
			this.calcHash = new AtomicInteger(hashString.hashCode());
		}
		this.isDirty = new AtomicBoolean(true);
		
		CCFolder folderObj = CanaryCoreAccountsManager.kGetFolder(session, folder);
		// The key counts as active only when its folder resolves, has a movingMids set, and that
		// set lacks the mid; setIsActive then removes the mid from the set or adds it.
		boolean isActive = (folderObj != null && folderObj.movingMids != null && !folderObj.movingMids.contains(mid));
		setIsActive(isActive);
	}
	
	public CCKey(String folder, String mid, String session, int type, long gid, int gFlags) {
		// Keys built without a UID take the next value of a shared counter that starts at
		// Integer.MAX_VALUE and counts down, with validity 0.
		this(tempUID--, 0L, folder, mid, session, type, gid, gFlags);
	}
	
	public CCKey(String folder, String mid, String session, long gid) {
		this(tempUID--, 0L, folder, mid, session, 0, gid, 0);
	}
	
	public CCKey(String folder, String mid, String session, long gid, int gFlags) {
		this(tempUID--, 0L, folder, mid, session, 1, gid, gFlags);
	}
	
	// MARK: - Private Methods
	private static CanaryCoreAccountsManager getLocalAccounts() {
		if (kLocalAccounts == null) {
			synchronized (CCKey.class) {
				if (kLocalAccounts == null) {
					kLocalAccounts = CanaryCoreAccountsManager.kAccounts();
				}
			}
		}
		return kLocalAccounts;
	}
	
	// MARK: - Static Methods
	public static boolean isTruncatedUid(long uid) {
		// True only for -2 down to Integer.MIN_VALUE; -1, 0 and values below the int range give
		// false.
		return uid >= Integer.MIN_VALUE && uid <= -2L;
	}
	
	// MARK: - Public Methods
	public synchronized int gFlags() {
		return gFlags;
	}
	
	public synchronized long gid() {
		return gid;
	}
	
	public int hash() {
		return calcHash.get();
	}
	
	public boolean isActive() {
		synchronized (this) {
			return !getLocalAccounts().folder(folder, session).movingMids.contains(mid);
		}
	}
	
	public boolean isEqual(CCKey otherObject) {
		return this.equals(otherObject);
	}
	
	public boolean isTemporary() {
		return type == 2;
	}
	
	public String parentKey() {
		// Built from session and folder on first call and cached, so later changes to either field
		// are not reflected.
		if (cachedParentKey == null) {
			cachedParentKey = session + "_" + folder;
		}
		return cachedParentKey;
	}
	
	public void saveIfNeeded() {
		if (isDirty.get()) {
			CCRealm.kRealm().saveKey(this);
		}
	}
	
	public synchronized void setFlags(int gFlags) {
		if (this.gFlags != gFlags) {
			// A new AtomicBoolean replaces the field rather than being set. The key is saved
			// whenever it is still dirty, even if this value did not change.
			this.isDirty = new AtomicBoolean(true);
		}
		this.gFlags = gFlags;
		saveIfNeeded();
	}
	
	public synchronized void setGid(long gid) {
		if (this.gid != gid) {
			this.isDirty = new AtomicBoolean(true);
		}
		this.gid = gid;
		saveIfNeeded();
	}
	
	public void setIsActive(boolean isActive) {
		synchronized (this) {
			CCFolder folderObj = getLocalAccounts().folder(folder, session);
			if (isActive) {
				if (folderObj != null) {
					folderObj.movingMids.remove(mid);
				}
			} else {
				if (folderObj != null) {
					folderObj.movingMids.add(mid);
				}
			}
		}
	}
	
	@Override
	public String toString() {
		// Calls isActive, so formatting the key does a folder lookup.
		return "MessageKey (" + isActive() + "): (" + uid + ", " + validity + ", " + folder + ", " + mid + ", " + session + ", " + type + ")";
	}
}
