/*
 * Describes where a thread sits in one folder, as a Realm row holding the session, folder, thread
 * id and received time. realmThreadsUsingThread expands a CCThread into one such row for each
 * folder the key cache lists for it. Session and folder ids are hashed through the relations
 * manager before they are stored. Getters and setters pass through the realmGet$/realmSet$
 * accessors.
 */
package core.managers.realm.objects;

import caches.CanaryCoreKeyCache;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.core_managers_realm_objects_CCRealmThreadRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;

import managers.CanaryCoreRelationsManager;

import objects.CCThread;

public class CCRealmThread extends RealmObject implements core_managers_realm_objects_CCRealmThreadRealmProxyInterface {

	/**
	 * Session, folder and tid are indexed, but no primary key is declared, so several rows can
	 * share a tid, one per folder.
	 */
	@Index
	private String session;
	@Index
	private String folder;
	@Index
	private long tid;
	private double received;

	public CCRealmThread() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public static ArrayList realmThreadsUsingThread(CCThread thread) {
		// A raw list of CCRealmThread rows; a thread with no folders yields an empty list.
		ArrayList arrayList = new ArrayList();

		// For each folder
		for (String fid : CanaryCoreKeyCache.kKeys().foldersForThread(thread)) {
			CCRealmThread dbThread = new CCRealmThread();
			dbThread.setTid(thread.tid);
			// Session and folder are stored as hashForMid results rather than raw ids, so a lookup
			// by session or folder needs values hashed the same way.
			dbThread.setSession(CanaryCoreRelationsManager.kRelations().hashForMid(thread.session));
			dbThread.setFolder(CanaryCoreRelationsManager.kRelations().hashForMid(fid));
			// Every row for a thread gets the same tid, session and received time; only the folder
			// differs.
			dbThread.setRecieved(thread.receivedTime());

			arrayList.add(dbThread);
		}

		return arrayList;
	}

	public String getFolder() {
		return realmGet$folder();
	}

	public double getRecieved() {
		return realmGet$received();
	}

	public String getSession() {
		return realmGet$session();
	}

	public long getTid() {
		return realmGet$tid();
	}

	@Override
	public String realmGet$folder() {
		return folder;
	}

	@Override
	public double realmGet$received() {
		return received;
	}

	@Override
	public String realmGet$session() {
		return session;
	}

	@Override
	public long realmGet$tid() {
		return tid;
	}

	@Override
	public void realmSet$folder(String folder) {
		this.folder = folder;
	}

	@Override
	public void realmSet$received(double received) {
		this.received = received;
	}

	@Override
	public void realmSet$session(String session) {
		this.session = session;
	}

	@Override
	public void realmSet$tid(long tid) {
		this.tid = tid;
	}

	public void setFolder(String folder) {
		realmSet$folder(folder);
	}

	public void setRecieved(double received) {
		realmSet$received(received);
	}

	public void setSession(String session) {
		realmSet$session(session);
	}

	public void setTid(long tid) {
		realmSet$tid(tid);
	}
}
