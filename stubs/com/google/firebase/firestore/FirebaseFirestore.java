// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): a document database kept in memory for the
// process, one per project. Documents are maps under slash paths; writes are atomic; snapshot listeners are told
// of each change on the main thread, as the library does.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps each project's documents as maps in one sorted map in memory; transactions pass their
 * writes to commit, which applies them under the instance lock and then posts each matching
 * listener a document snapshot, or a collection snapshot with its changes, through the main
 * thread.
 */
public class FirebaseFirestore {
    private static final Map<String, FirebaseFirestore> instances = new HashMap<>();

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> listeners = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        synchronized (instances) {
            FirebaseFirestore firestore = instances.get(app.projectKey());
            if (firestore == null) {
                firestore = new FirebaseFirestore();
                instances.put(app.projectKey(), firestore);
            }
            return firestore;
        }
    }

    /**
     * Does nothing here; the library turns its debug logging on or off.
     */
    public static void setLoggingEnabled(boolean enabled) {
    }

    /**
     * Settings are ignored here; the library applies them and refuses new settings once the
     * instance has been used.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, path(null, collectionPath, false));
    }

    /** Runs the function once; its writes are applied together if it returns, and none if it throws. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        // Runs the function once, with no retry, and hands back an already completed task; the
        // library may run the function again after conflicting writes and completes its task
        // later.
        Transaction transaction = new Transaction(this);
        try {
            TResult result = function.apply(transaction);
            commit(transaction.writes);
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    // ---- the store ----

    /** Joins a relative path to a parent, checking that it names a document (even segments) or a collection (odd). */
    static String path(String parent, String relative, boolean document) {
        if (relative == null || relative.isEmpty()) {
            throw new IllegalArgumentException("Provided path must be a non-empty string");
        }
        String path = parent == null ? relative : parent + "/" + relative;
        if (path.startsWith("/") || path.endsWith("/") || path.contains("//") || (path.split("/").length % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + (document ? "document" : "collection") + " reference: " + path);
        }
        return path;
    }

    static String parent(String path) {
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    /** A copy of a written value in the types Firestore hands back: Long, Double, HashMap, ArrayList. */
    static Object copy(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof Blob) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> fields(Object data) {
        // Data that is not a map fails here, whereas the library also turns custom objects into
        // document fields.
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Document data must be a Map");
        }
        return (Map<String, Object>) copy(data);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object old = into.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                into.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Each write is {path, fields or null to delete, SetOptions or null}. Stored maps are never changed after they are put. */
    @SuppressWarnings("unchecked")
    synchronized void commit(List<Object[]> writes) {
        Map<String, Map<String, Object>> before = new LinkedHashMap<>();
        for (Object[] write : writes) {
            String path = (String) write[0];
            Map<String, Object> old = documents.get(path);
            if (!before.containsKey(path)) {
                before.put(path, old);
            }
            if (write[1] == null) {
                documents.remove(path);
            } else if (write[2] != null && old != null) {
                Map<String, Object> merged = (Map<String, Object>) copy(old);
                merge(merged, (Map<String, Object>) write[1]);
                documents.put(path, merged);
            } else {
                documents.put(path, (Map<String, Object>) write[1]);
            }
        }
        for (Registration registration : listeners) {
            List<DocumentChange> changes = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : before.entrySet()) {
                String path = entry.getKey();
                Map<String, Object> now = documents.get(path);
                if (Objects.equals(entry.getValue(), now)) {
                    continue;
                }
                if (!registration.collection && path.equals(registration.path)) {
                    registration.post(new DocumentSnapshot(this, path, now));
                } else if (registration.collection && parent(path).equals(registration.path)) {
                    DocumentChange.Type type = entry.getValue() == null ? DocumentChange.Type.ADDED
                            : now == null ? DocumentChange.Type.REMOVED : DocumentChange.Type.MODIFIED;
                    changes.add(new DocumentChange(new QueryDocumentSnapshot(this, path, now != null ? now : entry.getValue()), type));
                }
            }
            if (!changes.isEmpty()) {
                registration.post(query(registration.path, changes));
            }
        }
    }

    synchronized DocumentSnapshot document(String path) {
        return new DocumentSnapshot(this, path, documents.get(path));
    }

    /** The documents directly in a collection, ordered by id. */
    synchronized QuerySnapshot query(String collectionPath, List<DocumentChange> changes) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.subMap(collectionPath + "/", collectionPath + "0").entrySet()) {
            if (parent(entry.getKey()).equals(collectionPath)) {
                result.add(new QueryDocumentSnapshot(this, entry.getKey(), entry.getValue()));
            }
        }
        if (changes == null) {
            changes = new ArrayList<>();
            for (QueryDocumentSnapshot document : result) {
                changes.add(new DocumentChange(document, DocumentChange.Type.ADDED));
            }
        }
        return new QuerySnapshot(result, changes);
    }

    /** Registers a listener and sends it the current state, as the library's first event. */
    synchronized ListenerRegistration listen(String path, boolean collection, EventListener<?> listener) {
        Registration registration = new Registration(path, collection, listener);
        listeners.add(registration);
        registration.post(collection ? query(path, null) : document(path));
        return registration;
    }

    private final class Registration implements ListenerRegistration {
        final String path;
        final boolean collection;
        final EventListener<Object> listener;
        private final Handler mainThread = new Handler(Looper.getMainLooper());
        private volatile boolean removed;

        @SuppressWarnings("unchecked")
        Registration(String path, boolean collection, EventListener<?> listener) {
            this.path = path;
            this.collection = collection;
            this.listener = (EventListener<Object>) listener;
        }

        void post(Object snapshot) {
            mainThread.post(() -> {
                if (!removed) {
                    // The error argument is always null in this stub; the library can end a
                    // listener with an exception.
                    listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                removed = true;
                listeners.remove(this);
            }
        }
    }
}
