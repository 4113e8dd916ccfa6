// Stands in for Realm's FieldAttribute (in-memory object store, no native code).
package io.realm;

public enum FieldAttribute {
    /**
     * Realm's INDEXED attribute is absent here.
     */
    PRIMARY_KEY,
    REQUIRED
}
