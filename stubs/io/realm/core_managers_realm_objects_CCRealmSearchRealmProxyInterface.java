// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmSearch; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmSearchRealmProxyInterface {
    byte[] realmGet$data();
    void realmSet$data(byte[] value);
    String realmGet$name();
    void realmSet$name(String value);
}
