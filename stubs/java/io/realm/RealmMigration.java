// Stands in for Realm's RealmMigration (in-memory object store, no native code). A store in memory starts empty, so
// no migration ever runs.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
