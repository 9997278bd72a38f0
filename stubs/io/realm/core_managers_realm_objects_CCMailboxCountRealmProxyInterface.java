// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCMailboxCount; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCMailboxCountRealmProxyInterface {
    String realmGet$mailbox();
    void realmSet$mailbox(String value);
    long realmGet$numForward();
    void realmSet$numForward(long value);
    long realmGet$numOpened();
    void realmSet$numOpened(long value);
    long realmGet$numReceived();
    void realmSet$numReceived(long value);
    long realmGet$numReply();
    void realmSet$numReply(long value);
    long realmGet$numSent();
    void realmSet$numSent(long value);
    long realmGet$replyTime();
    void realmSet$replyTime(long value);
}
