// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmAccount; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmAccountRealmProxyInterface {
    byte[] realmGet$data();
    void realmSet$data(byte[] value);
    String realmGet$username();
    void realmSet$username(String value);
}
