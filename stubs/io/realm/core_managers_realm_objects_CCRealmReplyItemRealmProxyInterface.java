// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmReplyItem; the stand-in reads and writes rows through these accessors.
package io.realm;

public interface core_managers_realm_objects_CCRealmReplyItemRealmProxyInterface {
    String realmGet$midForReply();
    void realmSet$midForReply(String value);
    String realmGet$midRepliedTo();
    void realmSet$midRepliedTo(String value);
}
