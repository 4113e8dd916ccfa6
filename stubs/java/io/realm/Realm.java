// Stands in for Realm (in-memory object store, no native code). One store per configuration name (in the files
// directory of the Context given to init), shared by all instances on all threads. Objects are the model objects
// themselves, kept by class and primary key. Objects created in a write transaction are seen by other threads after
// the commit, which also calls the change listeners on the looper threads that registered them.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    /** The primary key is the first of these fields that a model class has. */
    private static final String[] PRIMARY_KEYS = {"objectId", "mObjectId", "mMid", "mid"};

    private static File directory;
    private static final Map<String, Store> stores = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> instances = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new ConcurrentHashMap<>();
        }
    };
    private static final Map<Class<?>, Field[]> fieldsByClass = new ConcurrentHashMap<>();
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Moves on every create, delete and commit; results run their query again when it has moved. */
    static volatile long changes;

    final Store store;
    private final String path;
    private final Map<String, Realm> cache;
    private int references;
    boolean closed;

    private Realm(String path, Store store, Map<String, Realm> cache) {
        this.path = path;
        this.store = store;
        this.cache = cache;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        directory = context.getFilesDir();
    }

    /**
     * Like Realm, one thread gets the same instance until it has closed it as often as it got it.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        String path = pathOf(configuration);
        Map<String, Realm> cache = instances.get();
        Realm realm = cache.get(path);
        if (realm == null) {
            Store store;
            synchronized (Realm.class) {
                store = stores.get(path);
                if (store == null) {
                    store = new Store();
                    stores.put(path, store);
                }
                store.open++;
            }
            realm = new Realm(path, store, cache);
            cache.put(path, realm);
        }
        realm.references++;
        return realm;
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        String path = pathOf(configuration);
        synchronized (Realm.class) {
            Store store = stores.get(path);
            if (store != null && store.open > 0) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. Remember to close() all the instances of the Realm before deleting its file: " + path);
            }
            return stores.remove(path) != null;
        }
    }

    private static synchronized String pathOf(RealmConfiguration configuration) {
        if (directory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new File(directory, configuration.name).getPath();
    }

    public <E extends RealmModel> RealmQuery<E> where(final Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, () -> store.rows(clazz));
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return store.create(clazz, primaryKeyValue);
    }

    /**
     * Stores a plain object, or updates the stored object with its primary key; a stored object is kept as it is.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        // The given object itself becomes the stored one when its key is new, whereas Realm stores
        // a copy and leaves the argument unmanaged.
        return store.put(object);
    }

    /**
     * Stores each plain object, or updates the stored object with its primary key.
     */
    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkOpen();
        for (RealmModel object : objects) {
            // Each given object itself becomes stored when its key is new; Realm copies them and
            // leaves the arguments unmanaged.
            store.put(object);
        }
    }

    public void beginTransaction() {
        checkOpen();
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + path);
        }
        store.writeLock.lock();
        store.writer = Thread.currentThread();
    }

    public void commitTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        store.end(true);
        for (Listener listener : listeners) {
            if (listener.store == store || listener.store == null) {
                listener.handler.post(listener);
            }
        }
    }

    /**
     * Ends the write transaction and drops the objects created in it; changes to other objects stay, as they are
     * the objects themselves.
     */
    public void cancelTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        store.end(false);
    }

    public boolean isInTransaction() {
        return !closed && store.writer == Thread.currentThread();
    }

    /**
     * The last close of an instance drops its listeners and the objects created in a transaction left open.
     */
    public void close() {
        if (closed || --references > 0) {
            return;
        }
        if (store.writer == Thread.currentThread()) {
            store.end(false);
        }
        closed = true;
        cache.remove(path, this);
        synchronized (Realm.class) {
            store.open--;
        }
        for (Listener listener : listeners) {
            if (listener.owner == this) {
                listeners.remove(listener);
            }
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        Map<Object, Object> copies = new IdentityHashMap<>();
        List<E> list = new ArrayList<>();
        for (E realmObject : realmObjects) {
            list.add(copy(checkManaged(realmObject), copies));
        }
        return list;
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return copy(checkManaged(realmObject), new IdentityHashMap<>());
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        listen(store, this, this, listener);
    }

    /**
     * Only the closed state is checked; Realm also throws when an instance is used on a thread
     * other than the one that got it, which this stub never does.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private static <E> E checkManaged(E object) {
        RealmObject realmObject = (RealmObject) object;
        if (realmObject.store == null || realmObject.removed) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return object;
    }

    /**
     * A plain copy of a stored object and of the objects it links to, each copied once.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <E> E copy(E object, Map<Object, Object> copies) {
        Object copy = copies.get(object);
        if (copy == null) {
            copy = newInstance(object.getClass());
            copies.put(object, copy);
            for (Field field : fields(object.getClass())) {
                Object value = get(field, object);
                if (value instanceof RealmObject) {
                    value = copy(value, copies);
                } else if (value instanceof RealmList) {
                    RealmList list = new RealmList();
                    for (Object element : (RealmList<?>) value) {
                        list.add(copy(element, copies));
                    }
                    value = list;
                }
                set(field, copy, value);
            }
        }
        return (E) copy;
    }

    //region Change listeners

    static void listen(Store store, Realm owner, Object target, RealmChangeListener<?> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        listeners.add(new Listener(store, owner, target, listener, new Handler(looper)));
    }

    /** A null listener removes every listener of the target. */
    static void unlisten(Object target, RealmChangeListener<?> listener) {
        for (Listener registered : listeners) {
            if (registered.target == target && (listener == null || registered.listener == listener)) {
                listeners.remove(registered);
            }
        }
    }

    /**
     * What a listener compares before and after a commit: the field values of an object, or the elements of a
     * collection with their field values.
     */
    private static Object state(Object target) {
        if (target instanceof RealmObject) {
            if (((RealmObject) target).removed) {
                return Boolean.FALSE;
            }
            List<Object> values = new ArrayList<>();
            for (Field field : fields(target.getClass())) {
                Object value = get(field, target);
                values.add(value instanceof RealmList ? new ArrayList<Object>((RealmList<?>) value) : value);
            }
            return values;
        }
        if (target instanceof Collection) {
            List<Object> states = new ArrayList<>();
            for (Object element : (Collection<?>) target) {
                states.add(element);
                states.add(state(element));
            }
            return states;
        }
        return null;
    }

    private static final class Listener implements Runnable {
        final Store store;
        final Realm owner;
        final Object target;
        final RealmChangeListener<Object> listener;
        final Handler handler;
        private Object state;

        @SuppressWarnings("unchecked")
        Listener(Store store, Realm owner, Object target, RealmChangeListener<?> listener, Handler handler) {
            this.store = store;
            this.owner = owner;
            this.target = target;
            this.listener = (RealmChangeListener<Object>) listener;
            this.handler = handler;
            this.state = state(target);
        }

        /** Runs on the registering thread after a commit; a Realm listener hears every commit. */
        @Override
        public void run() {
            if (!listeners.contains(this)) {
                return;
            }
            Object now = state(target);
            if (target instanceof Realm || !Objects.equals(now, state)) {
                state = now;
                listener.onChange(target);
            }
        }
    }

    //endregion

    //region Fields by reflection

    /** The stored fields of a model class: those it declares below RealmObject, static and transient ones left out. */
    static Field[] fields(Class<?> type) {
        Field[] fields = fieldsByClass.get(type);
        if (fields == null) {
            List<Field> list = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Fields marked with Realm's @Ignore annotation are still kept, copied and
                    // compared here, unlike Realm, which leaves them out of the schema.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                        field.setAccessible(true);
                        list.add(field);
                    }
                }
            }
            fields = list.toArray(new Field[0]);
            fieldsByClass.put(type, fields);
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class '" + type.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> type) {
        for (String name : PRIMARY_KEYS) {
            for (Field field : fields(type)) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        throw new IllegalArgumentException("'" + type.getSimpleName() + "' has no primary key defined");
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    /**
     * The values at the end of a dotted field path. A path through a list gives a value per element; a path through
     * a null link gives null.
     */
    static List<Object> values(Object object, String[] path, int index, List<Object> out) {
        Object value = get(field(object.getClass(), path[index]), object);
        if (index == path.length - 1 || value == null) {
            out.add(value);
        } else if (value instanceof List) {
            for (Object element : (List<?>) value) {
                values(element, path, index + 1, out);
            }
        } else {
            values(value, path, index + 1, out);
        }
        return out;
    }

    /** Orders nulls first, numbers by value, and other values by their natural order. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    static boolean equal(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    //endregion

    /** Deletes stored objects from the store holding them. */
    static void remove(Collection<?> objects) {
        for (Object object : objects) {
            Store store = ((RealmObject) object).store;
            if (store != null) {
                store.delete(objects);
                return;
            }
        }
    }

    /**
     * The objects of one configuration. Writes need the write lock, which one thread at a time holds from
     * beginTransaction to commitTransaction.
     */
    static final class Store {
        private final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
        /** Created in the open write transaction: other threads see them after the commit. */
        private final Set<RealmObject> pending = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        final ReentrantLock writeLock = new ReentrantLock();
        volatile Thread writer;
        int open;

        private Map<Object, RealmObject> table(Class<?> clazz) {
            Map<Object, RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(clazz, table);
            }
            return table;
        }

        synchronized <E> List<E> rows(Class<E> clazz) {
            List<E> rows = new ArrayList<>();
            for (RealmObject object : table(clazz).values()) {
                if (writer == Thread.currentThread() || !pending.contains(object)) {
                    rows.add(clazz.cast(object));
                }
            }
            return rows;
        }

        /** Runs the class's constructor, sets the key, and gives every list field a list, as Realm does. */
        <E> E create(Class<E> clazz, Object key) {
            checkWriter();
            E object = newInstance(clazz);
            set(primaryKey(clazz), object, key);
            for (Field field : fields(clazz)) {
                if (field.getType() == RealmList.class && get(field, object) == null) {
                    set(field, object, new RealmList<>());
                }
            }
            synchronized (this) {
                if (table(clazz).containsKey(key)) {
                    throw new IllegalArgumentException("Primary key value already exists: " + key);
                }
                return add(object, key);
            }
        }

        @SuppressWarnings("unchecked")
        synchronized <E> E put(E object) {
            checkWriter();
            if (((RealmObject) object).store == this) {
                return object;
            }
            // Linked objects and list elements are not stored along with the object, so links may
            // point at unmanaged objects; Realm copies or updates them in the store as well.
            Object key = get(primaryKey(object.getClass()), object);
            RealmObject stored = table(object.getClass()).get(key);
            if (stored == null) {
                return add(object, key);
            }
            for (Field field : fields(object.getClass())) {
                set(field, stored, get(field, object));
            }
            changes++;
            return (E) stored;
        }

        private <E> E add(E object, Object key) {
            RealmObject realmObject = (RealmObject) object;
            realmObject.store = this;
            table(object.getClass()).put(key, realmObject);
            pending.add(realmObject);
            changes++;
            return object;
        }

        /**
         * Removes the objects, takes them out of every list of a stored object, clears the links to them, and makes
         * them and their own lists invalid.
         */
        synchronized void delete(Collection<?> objects) {
            checkWriter();
            Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            for (Object object : objects) {
                RealmObject realmObject = (RealmObject) object;
                if (realmObject.store == this && !realmObject.removed && gone.add(realmObject)) {
                    table(object.getClass()).remove(get(primaryKey(object.getClass()), object));
                    pending.remove(realmObject);
                    realmObject.removed = true;
                    for (Field field : fields(object.getClass())) {
                        if (field.getType() == RealmList.class && get(field, object) != null) {
                            ((RealmList<?>) get(field, object)).valid = false;
                        }
                    }
                }
            }
            for (Map<Object, RealmObject> table : tables.values()) {
                for (RealmObject object : table.values()) {
                    for (Field field : fields(object.getClass())) {
                        if (field.getType() == RealmList.class || RealmModel.class.isAssignableFrom(field.getType())) {
                            Object value = get(field, object);
                            if (value instanceof RealmList) {
                                ((RealmList<?>) value).removeAll(gone);
                            } else if (gone.contains(value)) {
                                set(field, object, null);
                            }
                        }
                    }
                }
            }
            changes++;
        }

        /** Ends the write transaction: a commit shows the new objects to all threads, a rollback drops them. */
        void end(boolean commit) {
            synchronized (this) {
                if (!commit) {
                    for (RealmObject object : pending) {
                        table(object.getClass()).remove(get(primaryKey(object.getClass()), object));
                        object.removed = true;
                    }
                }
                pending.clear();
                writer = null;
                changes++;
            }
            writeLock.unlock();
        }

        private void checkWriter() {
            if (writer != Thread.currentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }
    }
}
