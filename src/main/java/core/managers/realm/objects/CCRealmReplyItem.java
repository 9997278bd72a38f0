/*
 * Links a message id to the id of the message it replies to, stored in Realm with both fields
 * indexed. There are no wrapper getters, so callers use the realmGet$/realmSet$ accessors or the
 * public fields.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmReplyItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CCRealmReplyItem extends RealmObject
        implements core_managers_realm_objects_CCRealmReplyItemRealmProxyInterface
{
    /**
     * midForReply is the primary key, so one reply maps to exactly one replied-to id, while
     * several replies may share the same midRepliedTo.
     */
    @Index
    @PrimaryKey
    public String midForReply;
    @Index
    public String midRepliedTo;

    public String realmGet$midForReply() {
        return midForReply;
    }

    public String realmGet$midRepliedTo() {
        return midRepliedTo;
    }

    public void realmSet$midForReply(String midForReply) {
        this.midForReply = midForReply;
    }

    public void realmSet$midRepliedTo(String midRepliedTo) {
        this.midRepliedTo = midRepliedTo;
    }

    public CCRealmReplyItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
}
