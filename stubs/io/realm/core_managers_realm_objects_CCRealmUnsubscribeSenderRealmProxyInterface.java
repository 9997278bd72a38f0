// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmUnsubscribeSender; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmUnsubscribeSenderRealmProxyInterface {
    String realmGet$mid();
    void realmSet$mid(String value);
    long realmGet$received();
    void realmSet$received(long value);
    String realmGet$sender();
    void realmSet$sender(String value);
    long realmGet$unsubscribeId();
    void realmSet$unsubscribeId(long value);
    boolean realmGet$unsubscribed();
    void realmSet$unsubscribed(boolean value);
}
