// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmKey; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmKeyRealmProxyInterface {
    String realmGet$folder();
    void realmSet$folder(String value);
    int realmGet$gFlags();
    void realmSet$gFlags(int value);
    long realmGet$gid();
    void realmSet$gid(long value);
    String realmGet$mid();
    void realmSet$mid(String value);
    int realmGet$pk();
    void realmSet$pk(int value);
    String realmGet$session();
    void realmSet$session(String value);
    int realmGet$type();
    void realmSet$type(int value);
    long realmGet$uid();
    void realmSet$uid(long value);
    long realmGet$uidVal();
    void realmSet$uidVal(long value);
}
