// Stand-in for Realm (Realm's native database runs on no JVM here): an in-process object store, one
// per configuration name, shared by every thread and instance of that name for the life of the
// process; write transactions, insert, upsert by the @PrimaryKey field, deleteAll and queries.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One open Realm on one thread. Writes go to a private copy of the store's tables that
 * commitTransaction publishes, so other instances see them only once committed. One write
 * transaction at a time per store: beginTransaction waits for another to end.
 */
public class Realm {

    private static final Map<String, Store> STORES = new HashMap<>();
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    /**
     * This instance's tables while its write transaction is open, null otherwise.
     */
    private Map<Class<?>, List<RealmObject>> pending;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        return getInstance(configuration);
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before opening a Realm");
        }
        Store store = STORES.get(configuration.getRealmFileName());
        if (store == null) {
            store = new Store();
            STORES.put(configuration.getRealmFileName(), store);
        }
        return new Realm(store);
    }

    public void beginTransaction() {
        checkOpen();
        if (pending != null) {
            throw new IllegalStateException("A write transaction is already open on this Realm");
        }
        store.writeLock.lock();
        pending = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : store.tables.entrySet()) {
            pending.put(table.getKey(), new ArrayList<>(table.getValue()));
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        store.tables = pending;
        pending = null;
        store.writeLock.unlock();
    }

    /**
     * Stores a copy of the object; a second object with the same primary key is refused.
     */
    public void insert(RealmObject object) {
        put(object, false);
    }

    /**
     * Stores a copy of the object, replacing the stored one with the same primary key.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey");
        }
        return put(object, true);
    }

    public void deleteAll() {
        checkInTransaction();
        pending.clear();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz, () -> table(clazz));
    }

    /**
     * Ends this instance; an open write transaction is dropped.
     */
    public void close() {
        if (pending != null) {
            pending = null;
            store.writeLock.unlock();
        }
        closed = true;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> List<E> table(Class<E> clazz) {
        checkOpen();
        List<RealmObject> table = (pending != null ? pending : store.tables).get(clazz);
        return table == null ? new ArrayList<>() : (List<E>) table;
    }

    private <E extends RealmObject> E put(E object, boolean update) {
        checkInTransaction();
        E copy = copy(object);
        List<RealmObject> table = pending.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
        Field key = primaryKey(object.getClass());
        if (key != null) {
            for (int i = 0; i < table.size(); i++) {
                if (Objects.equals(read(key, table.get(i)), read(key, copy))) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + read(key, copy));
                    }
                    table.set(i, copy);
                    return copy;
                }
            }
        }
        table.add(copy);
        return copy;
    }

    /**
     * A deep copy: stored objects and those in their RealmLists are copied field by field.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T object) {
        if (!(object instanceof RealmObject)) {
            return object;
        }
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object copy = constructor.newInstance();
            for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(object);
                    if (value instanceof RealmList) {
                        RealmList<Object> list = new RealmList<>();
                        for (Object item : (RealmList<?>) value) {
                            list.add(copy(item));
                        }
                        value = list;
                    }
                    field.set(copy, copy(value));
                }
            }
            return (T) copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot store " + object.getClass().getName(), e);
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' not found in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (pending == null) {
            throw new IllegalStateException("Cannot modify a Realm outside a write transaction");
        }
    }

    /**
     * The data of one configuration name. Committed tables are never changed afterwards: a
     * transaction works on copies of the lists and replaces the map.
     */
    private static final class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        volatile Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    }
}
