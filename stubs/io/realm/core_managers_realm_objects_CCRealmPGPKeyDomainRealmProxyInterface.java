// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmPGPKeyDomain; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxyInterface {
    byte[] realmGet$data();
    void realmSet$data(byte[] value);
    String realmGet$keyId();
    void realmSet$keyId(String value);
}
