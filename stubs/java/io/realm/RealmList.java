// Stands in for Realm's RealmList (in-memory object store, no native code): a plain list of objects. Deleting an
// object from the store takes it out of the lists of the stored objects, and makes the lists of the deleted object
// invalid.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final List<E> items = new ArrayList<>();
    boolean valid = true;

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, object);
    }

    @Override
    public void add(int location, E object) {
        items.add(location, object);
    }

    @Override
    public E remove(int location) {
        return items.remove(location);
    }

    @Override
    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return items.get(0);
    }

    @Override
    public RealmResults<E> sort(String fieldName) {
        return where().findAllSorted(fieldName);
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().findAllSorted(fieldName, sortOrder);
    }

    /**
     * The query runs on a copy of the items with no Realm, so its results stay valid after any
     * close. Realm instead throws UnsupportedOperationException from where() on an unmanaged list.
     */
    @Override
    public RealmQuery<E> where() {
        return new RealmQuery<>(null, () -> new ArrayList<>(items));
    }

    @Override
    public void deleteFromRealm(int location) {
        ((RealmObject) items.remove(location)).deleteFromRealm();
    }

    @Override
    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(items);
        items.clear();
        Realm.remove(all);
        return !all.isEmpty();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    public void addChangeListener(RealmChangeListener<RealmList<E>> listener) {
        Realm.listen(null, null, this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmList<E>> listener) {
        Realm.unlisten(this, listener);
    }
}
