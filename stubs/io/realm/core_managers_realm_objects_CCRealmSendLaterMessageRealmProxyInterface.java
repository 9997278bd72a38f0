// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmSendLaterMessage; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmSendLaterMessageRealmProxyInterface {
    String realmGet$emlID();
    void realmSet$emlID(String value);
    String realmGet$mid();
    void realmSet$mid(String value);
    String realmGet$session();
    void realmSet$session(String value);
    long realmGet$timeStamp();
    void realmSet$timeStamp(long value);
}
