// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmBlob; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmBlobRealmProxyInterface {
    byte[] realmGet$blob();
    void realmSet$blob(byte[] value);
    String realmGet$uuid();
    void realmSet$uuid(String value);
}
