// Stands in for Realm's OrderedRealmCollection (in-memory object store, no native code): what RealmResults and
// RealmList share.
package io.realm;

import java.util.List;

/**
 * Declares fewer methods than Realm's interface; for example, last() and createSnapshot() are
 * absent.
 */
public interface OrderedRealmCollection<E extends RealmModel> extends List<E> {
    E first();

    RealmResults<E> sort(String fieldName);

    RealmResults<E> sort(String fieldName, Sort sortOrder);

    void deleteFromRealm(int location);

    boolean deleteAllFromRealm();

    RealmQuery<E> where();

    boolean isValid();

    boolean isLoaded();
}
