// Stand-in for Realm (io.realm.RealmMigration): upgrades a database file written under an older schema
// version. The in-memory store starts empty at the configured version in every process, so it never
// calls migrate.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
