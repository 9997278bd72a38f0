/*
 * Maps a CCAlias to a Realm row keyed by its uuid and back again, copying name, session, mailbox
 * path, signature and the default flag one to one. saveOp and deleteOp wrap the converted row in a
 * CCRealmOp, and the two ops differ only in their needsDelete flag. When a row without a uuid is
 * read back, it gets a deterministic id derived from its name and mailbox. The same row therefore
 * always yields the same alias id.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmAliasRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCAlias;

public class CCRealmAlias extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmAliasRealmProxyInterface {

    //region Members

    @PrimaryKey
    private String uuid;                            //unique ID for the Alias
    private String name;                            //name of the Alias
    private String session;                         //session that the Alias is associated with
    private String mailbox;                         //preferred Mailbox path for the Alias
    private String signature;                       //user defined message signature
    private boolean isDefault;                      //whether the Alias is the account default

    //endregion

    public CCRealmAlias() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //region Getters

    public String getName() {
        return this.realmGet$name();
    }

    //endregion

    //region Setters

    public void setName(String name) {
        this.realmSet$name(name);
    }

    //endregion

    //region RealmObjectProtocol

    public String pkKey() {
        return "uuid";
    }

    /**
     * Returns the value stored under the field named by pkKey.
     */
    public String pkValue() {
        return this.realmGet$uuid();
    }

    /**
     * Only builds the op; whether and when the row is removed depends on whoever consumes the
     * CCRealmOp.
     */
    public Object deleteOp(Object object) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(object);
        op.needsDelete = new AtomicBoolean(true);
        return op;
    }

    /**
     * Copies the uuid unchanged, so a null uuid on the alias stays null in the row's primary key
     * field.
     */
    public Object realmObjectWithObject(Object object) {
        CCAlias alias = (CCAlias) object;

        CCRealmAlias realmAlias = new CCRealmAlias();
        realmAlias.realmSet$uuid(alias.uuid);
        realmAlias.realmSet$name(alias.name);
        realmAlias.realmSet$session(alias.session);
        realmAlias.realmSet$mailbox(alias.mailbox);
        realmAlias.realmSet$signature(alias.signature);
        realmAlias.realmSet$isDefault(alias.isDefault);

        return realmAlias;
    }

    public Object objectFromRealmObject(Object object) {
        CCRealmAlias realmAlias = (CCRealmAlias) object;

        // CCAlias takes name, mailbox, session, signature and the default flag in that order,
        // which differs from the field order declared here.
        CCAlias alias = new CCAlias(realmAlias.realmGet$name(),
                realmAlias.realmGet$mailbox(),
                realmAlias.realmGet$session(),
                realmAlias.realmGet$signature(),
                realmAlias.realmGet$isDefault());
        // Fallback id: UUID.nameUUIDFromBytes hashes the UTF-8 text name + "_" + mailbox into a
        // name-based UUID. For name "Work" and mailbox "INBOX" it hashes "Work_INBOX" and gives
        // the same UUID on every read. A null name or mailbox is concatenated as the text "null".
        alias.uuid = realmAlias.realmGet$uuid() != null ? realmAlias.realmGet$uuid() :
                UUID.nameUUIDFromBytes((realmAlias.realmGet$name() + "_" + realmAlias.realmGet$mailbox()).getBytes(StandardCharsets.UTF_8)).toString();

        return alias;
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

    public boolean realmGet$isDefault() {
        return isDefault;
    }

    public String realmGet$mailbox() {
        return mailbox;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$session() {
        return session;
    }

    public String realmGet$signature() {
        return signature;
    }

    public String realmGet$uuid() {
        return uuid;
    }

    public void realmSet$isDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void realmSet$mailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$session(String session) {
        this.session = session;
    }

    public void realmSet$signature(String signature) {
        this.signature = signature;
    }

    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    //endregion
}
