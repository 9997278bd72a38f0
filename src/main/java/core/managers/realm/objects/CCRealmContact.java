/*
 * Persists a contact as a Realm row keyed by its integer cid, and converts between that row and
 * the domain CCContact in both directions. The static helpers and the CCRealmObject methods do the
 * same field mapping: cid, mailbox, display name and remote-content flag. saveOp and deleteOp each
 * wrap a freshly converted row in a CCRealmOp, and the two differ only in the needsDelete flag.
 * Mailbox-count rows of CCRealmMailboxCount are also converted here, field by field through their
 * realm accessors. Every getter and setter goes through the realmGet$/realmSet$ pair, so on a
 * managed proxy reads and writes reach the database instead of the plain fields.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmContactRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCContact;
import objects.CCMailboxCount;

public class CCRealmContact extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmContactRealmProxyInterface {
    /**
     * This is the primary key. pkKey returns its field name "cid" and pkValue returns its value,
     * so renaming the field means changing pkKey as well.
     */
    @PrimaryKey
    private int cid;

    private String mailbox;

    private String displayName;
    private boolean showRemoteContent;

    public CCRealmContact() {
        // Realm's generated proxy subclasses are instances of RealmObjectProxy, and for them the
        // object context is injected on construction. A plain new CCRealmContact skips this and
        // stays an unmanaged, in-memory object.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static CCRealmContact realmContactForContact(CCContact contact) {
        CCRealmContact realmContact = new CCRealmContact();
        realmContact.setCid(contact.cid);
        realmContact.setMailbox(contact.mailbox());
        realmContact.setDisplayName(contact.displayName());
        realmContact.setShowRemoteContent(contact.showRemoteContent);
        return realmContact;
    }

    public static CCContact contactFromRealmContact(CCRealmContact realmContact) {
        // The CCContact constructor takes cid, display name, mailbox and remote-content flag in
        // that order, the same order used in objectFromRealmObject.
        return new CCContact(realmContact.getCid(), realmContact.getDisplayName(), realmContact.getMailbox(), realmContact.isShowRemoteContent());
    }

    public static CCRealmMailboxCount realmCountFromCount(CCMailboxCount count) {
        CCRealmMailboxCount realmCount = new CCRealmMailboxCount();
        // The values are written through the realmSet$ accessors, which on this new unmanaged
        // object simply set its fields.
        realmCount.realmSet$mailbox(count.mailbox);
        realmCount.realmSet$numReceived(count.numReceived);
        realmCount.realmSet$numSent(count.numSent);
        realmCount.realmSet$numReply(count.numReply);
        realmCount.realmSet$replyTime(count.replyTime);
        realmCount.realmSet$numOpened(count.numOpened);
        return realmCount;
    }

    public static CCMailboxCount countFromRealmCount(CCRealmMailboxCount realmCount) {
        CCMailboxCount count = new CCMailboxCount();
        // Reads go through realmGet$, so a managed row returned by a query is read from the
        // database rather than from the proxy's own Java fields.
        count.mailbox = realmCount.realmGet$mailbox();
        count.numReceived = realmCount.realmGet$numReceived();
        count.numSent = realmCount.realmGet$numSent();
        count.numReply = realmCount.realmGet$numReply();
        count.replyTime = realmCount.realmGet$replyTime();
        count.numOpened = realmCount.realmGet$numOpened();
        return count;
    }

    @Override
    public String pkKey() {
        return "cid";
    }

    @Override
    public Integer pkValue() {
        return getCid();
    }

    @Override
    public Object deleteOp(Object obj) {
        // The row is built from the domain object obj, not from this instance, so the receiver
        // acts only as a converter; saveOp works the same way.
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(obj);
        op.needsDelete = new AtomicBoolean(true);
        return op;
    }

    @Override
    public Object objectFromRealmObject(Object realmObj) {
        // Throws ClassCastException if realmObj is not a CCRealmContact.
        CCRealmContact contact = (CCRealmContact) realmObj;
        return new CCContact(contact.getCid(), contact.getDisplayName(), contact.getMailbox(), contact.isShowRemoteContent());
    }

    @Override
    public Object realmObjectWithObject(Object obj) {
        CCContact contact = (CCContact) obj;
        CCRealmContact realmContact = new CCRealmContact();
        realmContact.setCid(contact.cid);
        realmContact.setMailbox(contact.mailbox());
        realmContact.setDisplayName(contact.displayName());
        realmContact.setShowRemoteContent(contact.showRemoteContent);
        return realmContact;
    }

    @Override
    public Object saveOp(Object obj) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(obj);
        // A value of false marks a save, as opposed to deleteOp's true.
        op.needsDelete = new AtomicBoolean(false);
        return op;
    }

    public int getCid() {
        return realmGet$cid();
    }

    public void setCid(int cid) {
        realmSet$cid(cid);
    }

    public String getDisplayName() {
        return realmGet$displayName();
    }

    public void setDisplayName(String displayName) {
        realmSet$displayName(displayName);
    }

    public String getMailbox() {
        return realmGet$mailbox();
    }

    public void setMailbox(String mailbox) {
        realmSet$mailbox(mailbox);
    }

    public boolean isShowRemoteContent() {
        return realmGet$showRemoteContent();
    }

    public void setShowRemoteContent(boolean showRemoteContent) {
        realmSet$showRemoteContent(showRemoteContent);
    }

    @Override
    public int realmGet$cid() {
        return cid;
    }

    @Override
    public void realmSet$cid(int cid) {
        this.cid = cid;
    }

    @Override
    public String realmGet$displayName() {
        return displayName;
    }

    @Override
    public void realmSet$displayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String realmGet$mailbox() {
        return mailbox;
    }

    @Override
    public void realmSet$mailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    @Override
    public boolean realmGet$showRemoteContent() {
        return showRemoteContent;
    }

    @Override
    public void realmSet$showRemoteContent(boolean showRemoteContent) {
        this.showRemoteContent = showRemoteContent;
    }
}
