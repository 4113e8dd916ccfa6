// Stands in for Realm's RealmMigrationNeededException (in-memory object store, no native code). A store in memory
// starts empty and never needs migrating, so this is never thrown.
package io.realm.exceptions;

/**
 * Realm's exception is built from a path and a message and offers getPath(); this one has only a
 * no-argument constructor.
 */
public class RealmMigrationNeededException extends RuntimeException {
}
