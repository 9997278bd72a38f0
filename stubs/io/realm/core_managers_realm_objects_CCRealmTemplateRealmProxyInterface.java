// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmTemplate; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmTemplateRealmProxyInterface {
    byte[] realmGet$attIdToName();
    void realmSet$attIdToName(byte[] value);
    int realmGet$attachmentModseq();
    void realmSet$attachmentModseq(int value);
    RealmList realmGet$bcc();
    void realmSet$bcc(RealmList value);
    RealmList realmGet$cc();
    void realmSet$cc(RealmList value);
    String realmGet$html();
    void realmSet$html(String value);
    String realmGet$subject();
    void realmSet$subject(String value);
    String realmGet$title();
    void realmSet$title(String value);
    RealmList realmGet$to();
    void realmSet$to(RealmList value);
    String realmGet$uuid();
    void realmSet$uuid(String value);
}
