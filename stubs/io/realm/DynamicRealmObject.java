// Stand-in for Realm (io.realm.DynamicRealmObject): an untyped row seen by a migration (types only; the
// in-memory store runs no migration, see RealmMigration).
package io.realm;

public abstract class DynamicRealmObject {
    public abstract String getString(String fieldName);

    public abstract void set(String fieldName, Object value);
}
