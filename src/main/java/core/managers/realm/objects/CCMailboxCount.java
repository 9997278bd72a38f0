/*
 * Holds per-mailbox message counters as a Realm-persisted record: counts of replies, sent,
 * received, opened and forwarded messages plus a reply time, tied to a mailbox string. The
 * constructor attaches Realm's object context when the instance is a managed proxy. The
 * realmGet$/realmSet$ pairs implement the proxy interface, so description and isEqual read through
 * getters that a proxy subclass can override.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.core_managers_realm_objects_CCMailboxCountRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import objects.CCNullSafety;

public class CCMailboxCount extends RealmObject implements core_managers_realm_objects_CCMailboxCountRealmProxyInterface {


    public long numReply;
    public String mailbox;
    public long replyTime;
    public long numOpened;
    public long numSent;
    public long numReceived;
    public long numForward;

    /**
     * Plain instances skip the injection; only a RealmObjectProxy subclass needs the object
     * context before its accessors are used.
     */
    public CCMailboxCount() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String description() {
        return "Mailbox Count: [" + this.realmGet$mailbox() + "], "  + this.realmGet$numReceived() + ", " + this.realmGet$numSent() + ", " + this.realmGet$numReply() + "," + this.realmGet$replyTime() + ", " + this.realmGet$numOpened();
    }

    /**
     * Identity is the mailbox alone: two records for the same mailbox with different counters
     * compare equal, and any argument that is not a CCMailboxCount, including null, yields false.
     */
    public boolean isEqual(Object object) {
        if (object instanceof CCMailboxCount) {
            return CCNullSafety.nullSafeEquals(((CCMailboxCount)object).realmGet$mailbox(), this.realmGet$mailbox());
        } else {
            return false;
        }
    }

    /**
     * Each accessor reads or writes the plain field; a proxy that overrides them redirects the
     * same calls to stored data.
     */
    @Override
    public String realmGet$mailbox() {
        return mailbox;
    }

    @Override
    public long realmGet$numForward() {
        return numForward;
    }

    @Override
    public long realmGet$numOpened() {
        return numOpened;
    }

    @Override
    public long realmGet$numReceived() {
        return numReceived;
    }

    @Override
    public long realmGet$numReply() {
        return numReply;
    }

    @Override
    public long realmGet$numSent() {
        return numSent;
    }

    @Override
    public long realmGet$replyTime() {
        return replyTime;
    }

    @Override
    public void realmSet$mailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    @Override
    public void realmSet$numForward(long numForward) {
        this.numForward = numForward;
    }

    @Override
    public void realmSet$numOpened(long numOpened) {
        this.numOpened = numOpened;
    }

    @Override
    public void realmSet$numReceived(long numReceived) {
        this.numReceived = numReceived;
    }

    @Override
    public void realmSet$numReply(long numReply) {
        this.numReply = numReply;
    }

    @Override
    public void realmSet$numSent(long numSent) {
        this.numSent = numSent;
    }

    @Override
    public void realmSet$replyTime(long replyTime) {
        this.replyTime = replyTime;
    }

}
