// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmAttachmentIndex; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmAttachmentIndexRealmProxyInterface {
    String realmGet$extension();
    void realmSet$extension(String value);
    String realmGet$filename();
    void realmSet$filename(String value);
    String realmGet$key();
    void realmSet$key(String value);
    double realmGet$lastOpenTime();
    void realmSet$lastOpenTime(double value);
    String realmGet$recipient();
    void realmSet$recipient(String value);
    String realmGet$sender();
    void realmSet$sender(String value);
}
