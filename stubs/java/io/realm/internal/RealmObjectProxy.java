// Stands in for Realm's RealmObjectProxy (in-memory object store, no native code). The store keeps the model objects
// themselves, so no object is a proxy and nothing calls this.
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy extends RealmModel {
    void realm$injectObjectContext();
}
