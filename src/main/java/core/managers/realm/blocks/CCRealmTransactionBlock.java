/*
 * Single-method callback that receives a Realm instance and can be written as a lambda.
 */
package core.managers.realm.blocks;

import io.realm.Realm;

@FunctionalInterface
public interface CCRealmTransactionBlock {
    void call(Realm realm);
}
