// Stands in for Realm's RealmChangeListener (in-memory object store, no native code): called on the looper thread
// that registered it, after a commit that changed what it watches.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
