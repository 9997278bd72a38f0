/*
 * Persists an email signature as a Realm row keyed by uuid, holding its name, HTML body and the
 * set of email addresses it applies to. realmObjectWithObject copies a CCSignature into an
 * unmanaged row, objectFromRealmObject builds a CCSignature back from a row, and saveOp/deleteOp
 * wrap a converted row in a CCRealmOp flagged for save or delete. Emails are a HashSet on the
 * CCSignature side and a RealmList here, and setEmails and the read path convert between the two.
 */
package core.managers.realm.objects;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmSignatureRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCNullSafety;
import objects.CCSignature;

public class CCRealmSignature extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmSignatureRealmProxyInterface
{
    @PrimaryKey
    private String uuid;
    private String name;
    private String html;
    private RealmList<String> emails;

    public CCRealmSignature() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String pkKey() {
        return "uuid";
    }

    @Override
    public String pkValue() {
        return this.getUuid();
    }

    @Override
    public Object objectFromRealmObject(Object rlmObj) {
        CCRealmSignature sig = (CCRealmSignature) rlmObj;

        CCSignature signature = new CCSignature();
        signature.uuid = sig.getUuid();
        signature.html = sig.getHtml();
        // A name equal to the uuid is shown as "(No Title)". For example, name "ab12" with uuid
        // "ab12" gives "(No Title)", while name "Work" stays "Work".
        signature.setName((CCNullSafety.nullSafeEquals(sig.getName(), sig.getUuid())) ? "(No Title)" : sig.getName());
        // Copying into a HashSet drops duplicate addresses and the list order.
        signature.setEmails(new HashSet<>(sig.getEmails()));

        return signature;
    }

    @Override
    public Object realmObjectWithObject(Object obj) {
        CCSignature signature = (CCSignature) obj;

        CCRealmSignature sig = new CCRealmSignature();
        sig.setUuid(signature.uuid);
        sig.setHtml(signature.html);
        sig.setName(signature.name());
        sig.setEmails(signature.emails());

        return sig;
    }

    @Override
    public Object saveOp(Object obj) {
        CCRealmObject realmObject = (CCRealmObject) realmObjectWithObject(obj);

        CCRealmOp op = new CCRealmOp();
        op.object = realmObject;
        op.needsDelete = new AtomicBoolean(false);

        return op;
    }

    /**
     * Deletion still converts the whole signature, but the uuid is what identifies the row.
     */
    @Override
    public Object deleteOp(Object obj) {
        CCRealmObject realmObject = (CCRealmObject) realmObjectWithObject(obj);

        CCRealmOp op = new CCRealmOp();
        op.object = realmObject;
        op.needsDelete = new AtomicBoolean(true);

        return op;
    }

    public void setUuid(String uuid) {
        realmSet$uuid(uuid);
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public void setHtml(String html) {
        realmSet$html(html);
    }

    /**
     * Installs a new empty RealmList before adding, so the given set replaces the stored emails
     * instead of being appended. The addresses are added through realmGet$emails, so they land in
     * whichever list the accessor returns after the set.
     */
    public void setEmails(HashSet<String> emails) {
        RealmList<String> realmList = new RealmList<>();
        realmSet$emails(realmList);
        realmGet$emails().addAll(emails);
    }

    public String getUuid() {
        return realmGet$uuid();
    }

    public String getName() {
        return realmGet$name();
    }

    public String getHtml() {
        return realmGet$html();
    }

    public RealmList<String> getEmails() {
        return realmGet$emails();
    }

    public String realmGet$html() {
        return html;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$uuid() {
        return uuid;
    }

    public void realmSet$html(String html) {
        this.html = html;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    public RealmList realmGet$emails() {
        return emails;
    }

    public void realmSet$emails(RealmList emails) {
        this.emails = emails;
    }
}
