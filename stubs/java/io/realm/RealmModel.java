// Stands in for Realm's RealmModel (in-memory object store, no native code): the mark of a stored class.
package io.realm;

public interface RealmModel {
}
