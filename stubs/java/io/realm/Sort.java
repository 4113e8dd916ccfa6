// Stands in for Realm's Sort (in-memory object store, no native code).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
