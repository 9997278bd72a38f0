/*
 * Stores a Realm row of per-mailbox counters keyed by the mailbox string: received, sent, replied,
 * opened and forwarded counts, plus a reply-time value, all as longs. CCRealmContact converts
 * between this row and CCMailboxCount through the realmGet$/realmSet$ accessors.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmMailboxCountRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CCRealmMailboxCount extends RealmObject
        implements core_managers_realm_objects_CCRealmMailboxCountRealmProxyInterface {
    /**
     * This is the primary key. Its field is public, yet reads such as getMailbox go through
     * realmGet$, which a managed proxy routes to the database.
     */
    @PrimaryKey
    public String mailbox;

    public long numReceived;
    public long numSent;
    public long numReply;
    public long replyTime;
    public long numOpened;
    public long numForward;

    /**
     * Proxy subclasses get their object context injected here, while a plain new instance stays
     * unmanaged.
     */
    public CCRealmMailboxCount() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getMailbox() {
        return realmGet$mailbox();
    }

    /**
     * These realmGet$/realmSet$ pairs implement the generated proxy interface; on an unmanaged
     * object they just read or set the public fields.
     */
    @Override
    public String realmGet$mailbox() {
        return mailbox;
    }

    @Override
    public void realmSet$mailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    @Override
    public long realmGet$numForward() {
        return numForward;
    }

    @Override
    public void realmSet$numForward(long numForward) {
        this.numForward = numForward;
    }

    @Override
    public long realmGet$numOpened() {
        return numOpened;
    }

    @Override
    public void realmSet$numOpened(long numOpened) {
        this.numOpened = numOpened;
    }

    @Override
    public long realmGet$numReceived() {
        return numReceived;
    }

    @Override
    public void realmSet$numReceived(long numReceived) {
        this.numReceived = numReceived;
    }

    @Override
    public long realmGet$numReply() {
        return numReply;
    }

    @Override
    public void realmSet$numReply(long numReply) {
        this.numReply = numReply;
    }

    @Override
    public long realmGet$numSent() {
        return numSent;
    }

    @Override
    public void realmSet$numSent(long numSent) {
        this.numSent = numSent;
    }

    @Override
    public long realmGet$replyTime() {
        return replyTime;
    }

    @Override
    public void realmSet$replyTime(long replyTime) {
        this.replyTime = replyTime;
    }
}
