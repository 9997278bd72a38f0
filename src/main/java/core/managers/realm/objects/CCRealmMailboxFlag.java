/*
 * Stores one integer flag per mailbox name as a Realm record keyed by the mailbox string. The
 * public getters and setters go through the realmGet$/realmSet$ accessors rather than the fields,
 * and pkKey/pkValue report the primary-key field name and its current value. The conversion and
 * save/delete hooks of the CCRealmObject contract return null here.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmMailboxFlagRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CCRealmMailboxFlag extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmMailboxFlagRealmProxyInterface
{
    /**
     * Primary key, so there is at most one flag record per mailbox name.
     */
    @PrimaryKey
    private String mailbox;
    private int flag;

    public CCRealmMailboxFlag() {
        // A Realm proxy subclass gets its object context here; a plain instance built with new
        // skips this and keeps its values in its own fields.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getFlag() {
        return realmGet$flag();
    }

    public void setFlag(int flag) {
        realmSet$flag(flag);
    }

    public String getMailbox() {
        return realmGet$mailbox();
    }

    public void setMailbox(String mailbox) {
        realmSet$mailbox(mailbox);
    }

    @Override
    public String pkKey() {
        return "mailbox";
    }

    @Override
    public String pkValue() {
        return this.getMailbox();
    }

    @Override
    public Object objectFromRealmObject(Object rlmObj) {
        return null;
    }

    @Override
    public Object realmObjectWithObject(Object obj) {
        return null;
    }

    @Override
    public Object saveOp(Object obj) {
        return null;
    }

    @Override
    public Object deleteOp(Object obj) {
        return null;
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
    public int realmGet$flag() {
        return flag;
    }

    @Override
    public void realmSet$flag(int flag) {
        this.flag = flag;
    }
}
