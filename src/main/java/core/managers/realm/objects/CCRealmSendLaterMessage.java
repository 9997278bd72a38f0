/*
 * Mirrors a CCSendLaterMessage in Realm: the message id, the session it belongs to, an emlID
 * string and a timestamp. The two static methods copy those four fields in opposite directions.
 * realmSendLaterMessageUsingMessage builds an unmanaged Realm object from a plain message, and
 * sendLaterMessage builds a plain message from a Realm one, so changing the field set means
 * updating both.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmSendLaterMessageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import objects.CCSendLaterMessage;

/**
 * Realm version of a CCSendLaterMessage
 */
public class CCRealmSendLaterMessage extends RealmObject
        implements core_managers_realm_objects_CCRealmSendLaterMessageRealmProxyInterface
{
    /**
     * Primary key and indexed, giving one pending entry per message id.
     */
    @PrimaryKey
    @Index
    public String mid;
    /**
     * Indexed to speed up queries that filter by session.
     */
    @Index
    public String session;
    public String emlID;
    public long timeStamp;

    /**
     * Creates a new object field by field; nothing here writes it to a Realm.
     */
    static public CCRealmSendLaterMessage realmSendLaterMessageUsingMessage(CCSendLaterMessage message)
    {
        CCRealmSendLaterMessage sendLaterMessage = new CCRealmSendLaterMessage();
        sendLaterMessage.setMid(message.mid);
        sendLaterMessage.setSession(message.session);
        sendLaterMessage.setEmlID(message.emlID);
        sendLaterMessage.setTimeStamp(message.timeStamp);

        return sendLaterMessage;
    }

    /**
     * Reads through the getters, so a managed row works here too, and the returned plain object
     * holds copies of the four values.
     */
    static public CCSendLaterMessage sendLaterMessage(CCRealmSendLaterMessage message)
    {
        CCSendLaterMessage sendLaterMessage = new CCSendLaterMessage();
        sendLaterMessage.mid = message.getMid();
        sendLaterMessage.session = message.getSession();
        sendLaterMessage.emlID = message.getEmlID();
        sendLaterMessage.timeStamp = message.getTimeStamp();

        return sendLaterMessage;
    }

    /**
     * A Realm proxy subclass receives its object context here; instances built with new skip it.
     */
    public CCRealmSendLaterMessage() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String mid) {
        realmSet$mid(mid);
    }

    public String getSession() {
        return realmGet$session();
    }

    public void setSession(String session) {
        realmSet$session(session);
    }

    public String getEmlID() {
        return realmGet$emlID();
    }

    public void setEmlID(String emlID) {
        realmSet$emlID(emlID);
    }

    public long getTimeStamp() {
        return realmGet$timeStamp();
    }

    public void setTimeStamp(long timeStamp) {
        realmSet$timeStamp(timeStamp);
    }

    public String realmGet$emlID() {
        return emlID;
    }

    public String realmGet$mid() {
        return mid;
    }

    public String realmGet$session() {
        return session;
    }

    public long realmGet$timeStamp() {
        return timeStamp;
    }

    public void realmSet$emlID(String emlID) {
        this.emlID = emlID;
    }

    public void realmSet$mid(String mid) {
        this.mid = mid;
    }

    public void realmSet$session(String session) {
        this.session = session;
    }

    public void realmSet$timeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
