/*
 * Stores, for each thread id, the time the thread was last opened, as a Realm row with an indexed
 * tid. The second constructor fills both fields from a CCThread.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.core_managers_realm_objects_CCRealmThreadIndexRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import objects.CCThread;

public class CCRealmThreadIndex extends RealmObject
		implements core_managers_realm_objects_CCRealmThreadIndexRealmProxyInterface {

	@Index
	public long tid;
	public double lastOpenTime;

	public CCRealmThreadIndex() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public CCRealmThreadIndex(CCThread thread) {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		// The fields are set only after the context injection above, so a proxy's accessors
		// already have their context when they run.
		realmSet$tid(thread.tid);
		realmSet$lastOpenTime(thread.lastOpenTime);
	}

	@Override
	public double realmGet$lastOpenTime() {
		return lastOpenTime;
	}

	@Override
	public long realmGet$tid() {
		return tid;
	}

	@Override
	public void realmSet$lastOpenTime(double lastOpenTime) {
		this.lastOpenTime = lastOpenTime;
	}

	@Override
	public void realmSet$tid(long tid) {
		this.tid = tid;
	}
}
