// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmFolder; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmFolderRealmProxyInterface {
    byte[] realmGet$data();
    void realmSet$data(byte[] value);
    String realmGet$fullpath();
    void realmSet$fullpath(String value);
    String realmGet$path();
    void realmSet$path(String value);
    String realmGet$session();
    void realmSet$session(String value);
}
