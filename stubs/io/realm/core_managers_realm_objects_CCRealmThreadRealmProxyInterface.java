// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmThread; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmThreadRealmProxyInterface {
    String realmGet$folder();
    void realmSet$folder(String value);
    double realmGet$received();
    void realmSet$received(double value);
    String realmGet$session();
    void realmSet$session(String value);
    long realmGet$tid();
    void realmSet$tid(long value);
}
