// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmFullContact; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmFullContactRealmProxyInterface {
    String realmGet$json();
    void realmSet$json(String value);
    String realmGet$mailbox();
    void realmSet$mailbox(String value);
}
