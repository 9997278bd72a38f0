/*
 * Stores the IMAP flag state of one message, keyed by its mid string. The javax.mail Flags sets
 * are kept as opaque byte arrays written by LambdaSerializer. The unread boolean is indexed, and
 * flagWithMid derives it from the SEEN flag when it builds the row. flagWithMid is the one place
 * that sets all four fields together.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmFlagRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import javax.mail.Flags;

import objects.enumerations.CCCustomFlag;

import serializers.LambdaSerializer;

public class CCRealmFlag extends RealmObject implements core_managers_realm_objects_CCRealmFlagRealmProxyInterface {
    private byte[] flags;
    private byte[] customFlags;

    @PrimaryKey
    private String mid;

    /**
     * Only flagWithMid and setUnread set this field. setFlags alone does not recompute it, so code
     * that changes the flags must also update unread to keep the two consistent.
     */
    @Index
    public boolean unread;

    public CCRealmFlag() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static String primaryKey() {
        return "mid";
    }

    public static CCRealmFlag flagWithMid(String mid, Flags flags, Flags customFlags) {
        CCRealmFlag realmFlag = new CCRealmFlag();
        realmFlag.setMid(mid);
        realmFlag.setFlags(flags);
        realmFlag.setCustomFlags(customFlags);
        // For example, flags of {SEEN, FLAGGED} give unread false, and an empty Flags gives unread
        // true.
        realmFlag.setUnread(!flags.contains(Flags.Flag.SEEN));
        return realmFlag;
    }

    public Flags getFlags() {
        // With no stored bytes the message reads as seen: the method returns a new Flags holding
        // only SEEN rather than null.
        if (realmGet$flags() != null) {
            return (Flags)LambdaSerializer.deserializeNatively(realmGet$flags());
        }
        else {
            return new Flags(Flags.Flag.SEEN);
        }
    }

    public void setFlags(Flags flags) {
        // A null argument leaves the stored bytes untouched instead of clearing them.
        if (flags != null) {
            byte[] serialized = LambdaSerializer.serializeNatively(flags);
            realmSet$flags(serialized);
        }
    }

    public Flags getCustomFlags() {
        // Without stored bytes, the method returns a Flags built from CCCustomFlag.CustomFlagNone
        // rather than null.
        if (realmGet$customFlags() != null) {
            return (Flags)LambdaSerializer.deserializeNatively(realmGet$customFlags());
        }
        else {
            return new Flags(CCCustomFlag.CustomFlagNone);
        }
    }

    public void setCustomFlags(Flags customFlags) {
        if (customFlags != null) {
            byte[] serialized = LambdaSerializer.serializeNatively(customFlags);
            realmSet$customFlags(serialized);
        }
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String mid) {
        realmSet$mid(mid);
    }

    public boolean isUnread() {
        return realmGet$unread();
    }

    public void setUnread(boolean unread) {
        realmSet$unread(unread);
    }

    @Override
    public byte[] realmGet$flags() {
        return flags;
    }

    @Override
    public void realmSet$flags(byte[] flags) {
        this.flags = flags;
    }

    @Override
    public byte[] realmGet$customFlags() {
        return customFlags;
    }

    @Override
    public void realmSet$customFlags(byte[] customFlags) {
        this.customFlags = customFlags;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public void realmSet$mid(String mid) {
        this.mid = mid;
    }

    @Override
    public boolean realmGet$unread() {
        return unread;
    }

    @Override
    public void realmSet$unread(boolean unread) {
        this.unread = unread;
    }
}
