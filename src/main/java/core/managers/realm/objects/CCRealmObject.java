/*
 * Realm model contract covering the primary-key name and value, conversion to and from an app
 * object, and builders for save and delete operations.
 */
package core.managers.realm.objects;

import io.realm.RealmModel;

public interface CCRealmObject<T> extends RealmModel
{
    String pkKey();
    T pkValue();
    T objectFromRealmObject(T rlmObj);
    T realmObjectWithObject(T obj);
    T saveOp(T obj);
    T deleteOp(T obj);
}
