/*
 * Records the sender of a message for unsubscribe handling, as a Realm row keyed by a hash of the
 * sender address and the message id. newSender builds an unsaved row from the cached header for a
 * message id and starts it with unsubscribed set to false. The accessors read and write the public
 * fields.
 */
package core.managers.realm.objects;

import caches.CanaryCoreHeaderCache;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import objects.CCHeader;

public class CCRealmUnsubscribeSender extends RealmObject
		implements core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxyInterface {

	/**
	 * Attributes
	 */
	@Index
	public String mid;
	/**
	 * Derived in newSender from the lowercased sender email joined with the mid.
	 */
	@PrimaryKey
	public long unsubscribeId;
	@Index
	public String sender;
	@Index
	public long received;
	@Index
	public boolean unsubscribed;

	public CCRealmUnsubscribeSender() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public static CCRealmUnsubscribeSender newSender(String mid) {
		CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

		// Without a cached header or a sender address there is nothing to key the row on, so null
		// is returned.
		if (header == null || header.senderEmail() == null) {
			return null;
		}

		try {
			CCRealmUnsubscribeSender dbSender = new CCRealmUnsubscribeSender();
			// Lowercasing makes differently cased spellings of one address produce the same sender
			// value and the same id.
			String senderEmail = header.senderEmail().toLowerCase();
			dbSender.realmSet$unsubscribeId((senderEmail + header.mid).hashCode());
			dbSender.realmSet$sender(senderEmail);
			dbSender.realmSet$mid(header.mid);
			dbSender.realmSet$received(header.receivedTime);
			dbSender.realmSet$unsubscribed(false);

			return dbSender;
		} catch (Exception exception) {}
		return null;
	}

	@Override
	public String realmGet$mid() {
		return mid;
	}

	@Override
	public long realmGet$received() {
		return received;
	}

	@Override
	public String realmGet$sender() {
		return sender;
	}

	@Override
	public long realmGet$unsubscribeId() {
		return unsubscribeId;
	}

	@Override
	public boolean realmGet$unsubscribed() {
		return unsubscribed;
	}

	@Override
	public void realmSet$mid(String mid) {
		this.mid = mid;
	}

	@Override
	public void realmSet$received(long received) {
		this.received = received;
	}

	@Override
	public void realmSet$sender(String sender) {
		this.sender = sender;
	}

	@Override
	public void realmSet$unsubscribeId(long unsubscribeId) {
		this.unsubscribeId = unsubscribeId;
	}

	@Override
	public void realmSet$unsubscribed(boolean unsubscribed) {
		this.unsubscribed = unsubscribed;
	}
}
