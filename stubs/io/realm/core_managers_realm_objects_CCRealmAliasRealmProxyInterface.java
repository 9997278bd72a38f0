// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmAlias; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmAliasRealmProxyInterface {
    boolean realmGet$isDefault();
    void realmSet$isDefault(boolean value);
    String realmGet$mailbox();
    void realmSet$mailbox(String value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$session();
    void realmSet$session(String value);
    String realmGet$signature();
    void realmSet$signature(String value);
    String realmGet$uuid();
    void realmSet$uuid(String value);
}
