// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmContact; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmContactRealmProxyInterface {
    int realmGet$cid();
    void realmSet$cid(int value);
    String realmGet$displayName();
    void realmSet$displayName(String value);
    String realmGet$mailbox();
    void realmSet$mailbox(String value);
    boolean realmGet$showRemoteContent();
    void realmSet$showRemoteContent(boolean value);
}
