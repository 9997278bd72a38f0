/*
 * Adds a conversion from a Realm object that also takes a CCSession.
 */
package core.managers.realm.objects;

import objects.CCSession;

public interface CCRealmObjectExtended<T> extends CCRealmObject
{
    T objectFromRealmObject(T rlmObj, CCSession session);
}
