/*
 * Persists a full contact record keyed by its e-mail address, with all of its details held as one
 * JSON string. Writing encodes CCFullContact.json with Gson. Reading parses the string back into a
 * ConcurrentHashMap and passes it to the CCFullContact constructor. The static helpers and the
 * CCRealmObject methods repeat the same two conversions. saveOp and deleteOp wrap a converted row
 * in a CCRealmOp and differ only in needsDelete.
 */
package core.managers.realm.objects;

import com.google.gson.Gson;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmFullContactRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.CCFullContact;

public class CCRealmFullContact extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmFullContactRealmProxyInterface {
    /**
     * The primary key comes from contact.email(), so two contacts with the same address map to one
     * row.
     */
    @PrimaryKey
    private String mailbox;
    private String json;

    public CCRealmFullContact() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static String primaryKey() { return "mailbox"; }

    public static CCRealmFullContact realmContactForFullContact(CCFullContact contact) {
        CCRealmFullContact realmContact = new CCRealmFullContact();
        realmContact.realmSet$mailbox(contact.email());

        Gson gson = new Gson();
        realmContact.realmSet$json(gson.toJson(contact.json));

        return realmContact;
    }

    public static CCFullContact fullContactFromRealmContact(CCRealmFullContact realmContact) {
        Gson gson = new Gson();
        // Gson reads into a raw map, so nested JSON objects come back as Gson's own map type and
        // JSON numbers come back as Double, not as the types that were written. For example, a
        // stored count of 3 reads back as 3.0.
        ConcurrentHashMap dict = gson.fromJson(realmContact.realmGet$json(), ConcurrentHashMap.class);
        CCFullContact contact = new CCFullContact(dict);

        return contact;
    }

    /**
     * pkKey and pkValue name and read the same mailbox field that the static primaryKey names.
     */
    @Override
    public String pkKey() { return "mailbox"; }

    @Override
    public String pkValue() { return getMailbox(); }

    @Override
    public Object deleteOp(Object obj) {
        CCRealmOp op = new CCRealmOp();
        // The row is converted from obj, not from this instance; the receiver serves only as a
        // converter.
        op.object = (CCRealmObject) realmObjectWithObject(obj);
        op.needsDelete = new AtomicBoolean(true);
        return op;
    }

    @Override
    public Object objectFromRealmObject(Object realmObj) {
        CCRealmFullContact realmContact = (CCRealmFullContact)realmObj;
        Gson gson = new Gson();
        ConcurrentHashMap map =
            gson.fromJson(realmContact.realmGet$json(), ConcurrentHashMap.class);
        CCFullContact contact = new CCFullContact(map);

        return contact;
    }

    @Override
    public Object realmObjectWithObject(Object obj) {
        CCFullContact contact = (CCFullContact)obj;
        CCRealmFullContact realmContact = new CCRealmFullContact();
        realmContact.realmSet$mailbox(contact.email());

        Gson gson = new Gson();
        realmContact.realmSet$json(gson.toJson(contact.json));

        return realmContact;
    }

    @Override
    public Object saveOp(Object obj) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(obj);
        op.needsDelete = new AtomicBoolean(false);
        return op;
    }

    public String getMailbox() {
        return realmGet$mailbox();
    }

    public void setMailbox(String mailbox) {
        realmSet$mailbox(mailbox);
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
    public String realmGet$json() {
        return json;
    }

    @Override
    public void realmSet$json(String json) {
        this.json = json;
    }
}
