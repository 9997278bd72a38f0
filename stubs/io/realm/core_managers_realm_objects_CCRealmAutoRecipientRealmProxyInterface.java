// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmAutoRecipient; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmAutoRecipientRealmProxyInterface {
    String realmGet$email();
    void realmSet$email(String value);
    String realmGet$session();
    void realmSet$session(String value);
    String realmGet$uuid();
    void realmSet$uuid(String value);
}
