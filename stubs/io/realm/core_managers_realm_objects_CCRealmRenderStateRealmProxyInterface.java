// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmRenderState; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmRenderStateRealmProxyInterface {
    int realmGet$flags();
    void realmSet$flags(int value);
    String realmGet$mid();
    void realmSet$mid(String value);
    long realmGet$receivedTime();
    void realmSet$receivedTime(long value);
}
