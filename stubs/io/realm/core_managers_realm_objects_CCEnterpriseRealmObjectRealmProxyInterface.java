// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCEnterpriseRealmObject; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxyInterface {
    String realmGet$data();
    void realmSet$data(String value);
    String realmGet$klass();
    void realmSet$klass(String value);
    Integer realmGet$modseq();
    void realmSet$modseq(Integer value);
    String realmGet$pk();
    void realmSet$pk(String value);
}
