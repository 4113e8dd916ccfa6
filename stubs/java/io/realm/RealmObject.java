// Stands in for Realm's RealmObject (in-memory object store, no native code): a model object is stored as it is, so
// it is managed once the store holds it, and invalid once deleted. Plain objects are always valid.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    /** The store holding this object; null for a plain object. */
    transient Realm.Store store;
    transient boolean removed;

    public final boolean isValid() {
        return !removed;
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(Collections.singletonList(this));
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        Realm.listen(store, null, this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        Realm.unlisten(this, listener);
    }

    public final void removeAllChangeListeners() {
        Realm.unlisten(this, null);
    }
}
