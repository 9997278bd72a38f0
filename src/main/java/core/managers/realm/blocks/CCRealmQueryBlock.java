/*
 * Callback that receives a RealmQuery and returns the query to use.
 */
package core.managers.realm.blocks;

import io.realm.RealmQuery;

public interface CCRealmQueryBlock {
    RealmQuery call(RealmQuery query);
}
