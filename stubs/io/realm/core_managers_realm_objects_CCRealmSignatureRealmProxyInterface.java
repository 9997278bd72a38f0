// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmSignature; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmSignatureRealmProxyInterface {
    RealmList realmGet$emails();
    void realmSet$emails(RealmList value);
    String realmGet$html();
    void realmSet$html(String value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$uuid();
    void realmSet$uuid(String value);
}
