// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmAttachment; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmAttachmentRealmProxyInterface {
    String realmGet$contentId();
    void realmSet$contentId(String value);
    String realmGet$encoding();
    void realmSet$encoding(String value);
    String realmGet$filename();
    void realmSet$filename(String value);
    boolean realmGet$isInline();
    void realmSet$isInline(boolean value);
    String realmGet$key();
    void realmSet$key(String value);
    String realmGet$mid();
    void realmSet$mid(String value);
    String realmGet$mimeType();
    void realmSet$mimeType(String value);
    String realmGet$partId();
    void realmSet$partId(String value);
    String realmGet$savedName();
    void realmSet$savedName(String value);
    String realmGet$sender();
    void realmSet$sender(String value);
    int realmGet$size();
    void realmSet$size(int value);
    String realmGet$uniqueID();
    void realmSet$uniqueID(String value);
}
