// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmThreadIndex; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmThreadIndexRealmProxyInterface {
    double realmGet$lastOpenTime();
    void realmSet$lastOpenTime(double value);
    long realmGet$tid();
    void realmSet$tid(long value);
}
