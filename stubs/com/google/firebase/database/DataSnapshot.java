// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): the value at a path as read at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final FirebaseDatabase database;
    private final String path;
    private final Object value;
    private final boolean byPriority;

    DataSnapshot(FirebaseDatabase database, String path, Object value, boolean byPriority) {
        this.database = database;
        this.path = path;
        this.value = value;
        this.byPriority = byPriority;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A copy of the value: Long, Double, String, Boolean, a HashMap of the children, or null. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    /** The children by key, or with orderByPriority first those without a priority, then by number, then by text. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String childPath = path.isEmpty() ? (String) entry.getKey() : path + "/" + entry.getKey();
                children.add(new DataSnapshot(database, childPath, entry.getValue(), false));
            }
        }
        Comparator<DataSnapshot> byKey = Comparator.comparing(DataSnapshot::getKey);
        if (byPriority) {
            children.sort(Comparator.comparing((DataSnapshot child) -> rank(database.priorityAt(child.path)))
                    .thenComparing((a, b) -> compare(database.priorityAt(a.path), database.priorityAt(b.path)))
                    .thenComparing(byKey));
        } else {
            children.sort(byKey);
        }
        return children;
    }

    private static int rank(Object priority) {
        return priority == null ? 0 : priority instanceof Number ? 1 : 2;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String && b instanceof String ? ((String) a).compareTo((String) b) : 0;
    }
}
