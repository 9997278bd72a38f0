// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): a tree of values kept in memory
// for the process, one per project. Value listeners are told of each change under their path on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    /** Maps are copied along the written path, never changed in place, so a snapshot can keep what it read. */
    private Object root;
    private final Map<String, Object> priorities = new HashMap<>();
    private final List<Object[]> listeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (instances) {
            FirebaseDatabase database = instances.get(app.projectKey());
            if (database == null) {
                database = new FirebaseDatabase();
                instances.put(app.projectKey(), database);
            }
            return database;
        }
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    // ---- the tree ----

    /** A copy of a written value as the database keeps it: Long, Double, String, Boolean or a map of children; lists become maps keyed by index. */
    static Object copy(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map || value instanceof Collection) {
            Map<String, Object> map = new HashMap<>();
            int index = 0;
            for (Object item : value instanceof Map ? ((Map<?, ?>) value).entrySet() : (Collection<?>) value) {
                String key = item instanceof Map.Entry ? String.valueOf(((Map.Entry<?, ?>) item).getKey()) : String.valueOf(index++);
                Object child = copy(item instanceof Map.Entry ? ((Map.Entry<?, ?>) item).getValue() : item);
                if (child != null) {
                    map.put(key, child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) {
            return value;
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    static String normalize(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    synchronized Object valueAt(String path) {
        Object node = root;
        for (String part : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return node;
    }

    synchronized Object priorityAt(String path) {
        return priorities.get(path);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] parts, int index, Object value) {
        if (index == parts.length) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(parts[index]), parts, index + 1, value);
        if (child == null) {
            map.remove(parts[index]);
        } else {
            map.put(parts[index], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Sets (or with null removes) the value at a path and tells the listeners whose value changed. */
    synchronized void write(String path, Object value, Object priority) {
        List<Object> before = new ArrayList<>();
        for (Object[] listener : listeners) {
            before.add(valueAt(((Query) listener[0]).path));
        }
        Object stored = copy(value);
        root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, stored);
        priorities.keySet().removeIf(known -> path.isEmpty() || known.equals(path) || known.startsWith(path + "/"));
        if (priority != null && stored != null) {
            priorities.put(path, priority);
        }
        for (int i = 0; i < listeners.size(); i++) {
            Object[] listener = listeners.get(i);
            if (!Objects.equals(before.get(i), valueAt(((Query) listener[0]).path))) {
                post(listener);
            }
        }
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean once) {
        Object[] registration = {query, listener};
        if (!once) {
            listeners.add(registration);
        }
        post(registration);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        listeners.removeIf(entry -> ((Query) entry[0]).path.equals(query.path) && entry[1] == listener);
    }

    /** Sends the value at the query's path as it is now, unless the listener is removed before it arrives. */
    private void post(Object[] registration) {
        Query query = (Query) registration[0];
        ValueEventListener listener = (ValueEventListener) registration[1];
        DataSnapshot snapshot = new DataSnapshot(this, query.path, valueAt(query.path), query.byPriority);
        boolean once = !listeners.contains(registration);
        mainThread.post(() -> {
            synchronized (this) {
                if (!once && !listeners.contains(registration)) {
                    return;
                }
            }
            listener.onDataChange(snapshot);
        });
    }
}
