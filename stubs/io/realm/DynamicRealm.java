// Stand-in for Realm (io.realm.DynamicRealm): the untyped view a migration works on (types only; the
// in-memory store runs no migration, see RealmMigration).
package io.realm;

public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();
}
