// Stand-in for Realm: the in-memory contents of one database, shared by every Realm instance (on any
// thread) opened on the same path. Rows are copies of the inserted model objects, one table per model
// class, upserted by the @PrimaryKey field; fields are read and written through the models'
// realmGet$/realmSet$ accessors. Write transactions are serialized by a lock.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

class RealmStore {
    private static final Map<Class<?>, Map<String, Method[]>> accessors = new ConcurrentHashMap<>();
    private static final Map<Class<?>, String> primaryKeys = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, LinkedHashMap<Object, RealmModel>> tables = new HashMap<>();

    /** A row of a class without primary key is its own key, by identity. */
    private static final class Identity {
        final Object row;

        Identity(Object row) {
            this.row = row;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Identity && ((Identity) o).row == row;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(row);
        }
    }

    /** Getter and setter of every persisted field of the class, by field name. */
    static Map<String, Method[]> accessors(Class<?> clazz) {
        return accessors.computeIfAbsent(clazz, c -> {
            Map<String, Method[]> fields = new HashMap<>();
            for (Method getter : c.getMethods()) {
                String name = getter.getName();
                if (name.startsWith("realmGet$") && getter.getParameterCount() == 0) {
                    String field = name.substring("realmGet$".length());
                    try {
                        fields.put(field, new Method[]{getter, c.getMethod("realmSet$" + field, getter.getReturnType())});
                    } catch (NoSuchMethodException e) {
                        throw new IllegalStateException(c.getName() + " has no realmSet$" + field, e);
                    }
                }
            }
            return fields;
        });
    }

    /** Name of the @PrimaryKey field, or "" when the class has none. */
    static String primaryKey(Class<?> clazz) {
        return primaryKeys.computeIfAbsent(clazz, c -> {
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        return field.getName();
                    }
                }
            }
            return "";
        });
    }

    static Method getter(Class<?> clazz, String field) {
        Method[] pair = accessors(clazz).get(field);
        if (pair == null) {
            throw new IllegalArgumentException("Field '" + field + "' not found in class '" + clazz.getSimpleName() + "'");
        }
        return pair[0];
    }

    static Object get(Object row, String field) {
        return call(getter(row.getClass(), field), row);
    }

    private static Object call(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /** A new unmanaged object holding the same field values; list and binary fields are copied too. */
    private static RealmModel copy(RealmModel source) {
        try {
            RealmModel copy = source.getClass().getDeclaredConstructor().newInstance();
            for (Method[] pair : accessors(source.getClass()).values()) {
                Object value = call(pair[0], source);
                if (value instanceof RealmList) {
                    value = new RealmList<>(((RealmList<?>) value).toArray());
                } else if (value instanceof byte[]) {
                    value = ((byte[]) value).clone();
                }
                call(pair[1], copy, value);
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Cannot copy " + source.getClass().getName() + ": " + e);
        }
    }

    private static Object keyOf(RealmModel row) {
        String pk = primaryKey(row.getClass());
        return pk.isEmpty() ? new Identity(row) : get(row, pk);
    }

    private void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    synchronized List<RealmModel> rows(Class<?> clazz) {
        LinkedHashMap<Object, RealmModel> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    synchronized void insert(Collection<? extends RealmModel> objects, boolean update) {
        checkInTransaction();
        for (RealmModel object : objects) {
            RealmModel row = copy(object);
            Object key = keyOf(row);
            LinkedHashMap<Object, RealmModel> table = tables.computeIfAbsent(row.getClass(), c -> new LinkedHashMap<>());
            if (!update && table.containsKey(key)) {
                throw new RealmException("Primary key value already exists: " + key + " in " + row.getClass().getSimpleName());
            }
            table.put(key, row);
        }
    }

    synchronized void delete(Collection<? extends RealmModel> rows) {
        checkInTransaction();
        for (RealmModel row : rows) {
            LinkedHashMap<Object, RealmModel> table = tables.get(row.getClass());
            if (table != null) {
                table.remove(keyOf(row));
            }
        }
    }

    synchronized void deleteAll(Class<?> clazz) {
        checkInTransaction();
        if (clazz == null) {
            tables.clear();
        } else {
            tables.remove(clazz);
        }
    }

    synchronized void copyTo(RealmStore target) {
        synchronized (target) {
            target.tables.clear();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmModel>> table : tables.entrySet()) {
                LinkedHashMap<Object, RealmModel> rows = new LinkedHashMap<>();
                for (RealmModel row : table.getValue().values()) {
                    RealmModel copy = copy(row);
                    rows.put(keyOf(copy), copy);
                }
                target.tables.put(table.getKey(), rows);
            }
        }
    }
}
