// Stand-in for Realm (io.realm.RealmSchema): the schema a migration edits (types only; the in-memory
// store runs no migration, see RealmMigration).
package io.realm;

public abstract class RealmSchema {
    public abstract RealmObjectSchema get(String className);

    public abstract RealmObjectSchema create(String className);
}
