// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmFlag; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmFlagRealmProxyInterface {
    byte[] realmGet$customFlags();
    void realmSet$customFlags(byte[] value);
    byte[] realmGet$flags();
    void realmSet$flags(byte[] value);
    String realmGet$mid();
    void realmSet$mid(String value);
    boolean realmGet$unread();
    void realmSet$unread(boolean value);
}
