// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmContactFlag; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmContactFlagRealmProxyInterface {
    int realmGet$cid();
    void realmSet$cid(int value);
    int realmGet$flag();
    void realmSet$flag(int value);
}
