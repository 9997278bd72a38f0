// Stand-in for Realm (io.realm): the accessor interface Realm's annotation processor generates for
// core.managers.realm.objects.CCRealmNotificationLog; the stand-in reads and writes rows through these accessors.
package io.realm;

import java.util.Date;

public interface core_managers_realm_objects_CCRealmNotificationLogRealmProxyInterface {
    String realmGet$account();
    void realmSet$account(String value);
    Date realmGet$date();
    void realmSet$date(Date value);
    String realmGet$key();
    void realmSet$key(String value);
    String realmGet$log();
    void realmSet$log(String value);
    String realmGet$operation();
    void realmSet$operation(String value);
    boolean realmGet$success();
    void realmSet$success(boolean value);
    String realmGet$taskId();
    void realmSet$taskId(String value);
    int realmGet$value();
    void realmSet$value(int value);
}
