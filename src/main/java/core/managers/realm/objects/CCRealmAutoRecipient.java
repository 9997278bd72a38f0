/*
 * Converts a CCAutoRecipient, which carries a uuid, session and email, to a Realm row keyed by
 * uuid and back again. realmObjectWithObject copies the three values through the setters, and
 * objectFromRealmObject passes them to the CCAutoRecipient constructor. saveOp and deleteOp wrap
 * the converted row in a CCRealmOp, and the two differ only in needsDelete.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmAutoRecipientRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCAutoRecipient;

public class CCRealmAutoRecipient extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmAutoRecipientRealmProxyInterface {

    //region Members

    @PrimaryKey
    private String uuid;
    /**
     * Not indexed, unlike the uuid primary key.
     */
    private String session;
    private String email;

    //endregion

    public CCRealmAutoRecipient() {
        // Proxy instances inject their Realm object context; plain instances skip it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //region Getters

    public String getEmail() {
        return this.realmGet$email();
    }

    public String getSession() {
        return this.realmGet$session();
    }

    public String getUuid() {
        return this.realmGet$uuid();
    }

    //endregion

    //region Setters

    public void setEmail(String email) {
        this.realmSet$email(email);
    }

    public void setSession(String session) {
        this.realmSet$session(session);
    }

    public void setUuid(String uuid) {
        this.realmSet$uuid(uuid);
    }

    //endregion

    //region RealmObjectProtocol

    public String pkKey() {
        return "uuid";
    }

    /**
     * Returns the uuid field, which is the value stored under the name that pkKey gives.
     */
    public String pkValue() {
        return this.realmGet$uuid();
    }

    /**
     * Only builds the op with needsDelete set to true; no Realm call happens here.
     */
    public Object deleteOp(Object object) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(object);
        op.needsDelete = new AtomicBoolean(true);
        return op;
    }

    /**
     * Produces a new unmanaged row; a null uuid on the recipient is copied as null into the
     * primary key field.
     */
    public Object realmObjectWithObject(Object object) {
        CCAutoRecipient object_autoRecipient = (CCAutoRecipient) object;

        CCRealmAutoRecipient realmAutoRecipient = new CCRealmAutoRecipient();
        realmAutoRecipient.setUuid(object_autoRecipient.getUuid());
        realmAutoRecipient.setSession(object_autoRecipient.getSession());
        realmAutoRecipient.setEmail(object_autoRecipient.getEmail());

        return realmAutoRecipient;
    }

    public Object objectFromRealmObject(Object object) {
        CCRealmAutoRecipient realmRecipient = (CCRealmAutoRecipient) object;

        // The constructor takes uuid, email and session in that order, unlike the uuid, session,
        // email order of the setters. Swapping the arguments here would silently exchange the two
        // strings.
        return new CCAutoRecipient(realmRecipient.getUuid(),
                realmRecipient.getEmail(),
                realmRecipient.getSession());
    }

    /**
     * Same conversion as deleteOp, with needsDelete set to false.
     */
    public Object saveOp(Object object) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(object);
        op.needsDelete = new AtomicBoolean(false);
        return op;
    }

    //endregion

    //region Realm getters and setters

    public String realmGet$email() {
        return email;
    }

    public String realmGet$session() {
        return session;
    }

    public String realmGet$uuid() {
        return uuid;
    }

    public void realmSet$email(String email) {
        this.email = email;
    }

    public void realmSet$session(String session) {
        this.session = session;
    }

    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    //endregion
}
