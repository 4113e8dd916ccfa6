// Stands in for Realm's RealmResults (in-memory object store, no native code): a live result. It runs its query
// again when the store has changed since it last looked, so it sees each commit, and the writer's own creates and
// deletes at once. Iterators go over the result as it was when they started.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm realm;
    private final Supplier<List<E>> query;
    private List<E> rows;
    private long seen;

    RealmResults(Realm realm, Supplier<List<E>> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> rows() {
        long now = Realm.changes;
        if (rows == null || now != seen) {
            seen = now;
            rows = query.get();
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    @Override
    public E first() {
        List<E> rows = rows();
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public E first(E defaultValue) {
        List<E> rows = rows();
        return rows.isEmpty() ? defaultValue : rows.get(0);
    }

    @Override
    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, () -> {
            List<E> sorted = new ArrayList<>(rows());
            sorted.sort(RealmQuery.comparator(fieldName, sortOrder));
            return Collections.unmodifiableList(sorted);
        });
    }

    @Override
    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, this::rows);
    }

    @Override
    public void deleteFromRealm(int location) {
        ((RealmObject) rows().get(location)).deleteFromRealm();
    }

    @Override
    public boolean deleteAllFromRealm() {
        List<E> rows = rows();
        Realm.remove(rows);
        return !rows.isEmpty();
    }

    /** Invalid once its Realm instance is closed. */
    @Override
    public boolean isValid() {
        return realm == null || !realm.closed;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Realm.listen(realm == null ? null : realm.store, realm, this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Realm.unlisten(this, listener);
    }

    public void removeAllChangeListeners() {
        Realm.unlisten(this, null);
    }
}
