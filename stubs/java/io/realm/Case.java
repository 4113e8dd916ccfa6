// Stands in for Realm's Case (in-memory object store, no native code).
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
