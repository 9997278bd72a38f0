// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): a document's fields as read at one moment.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final FirebaseFirestore firestore;
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** A copy of the fields, or null when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) FirebaseFirestore.copy(data);
    }

    /** A field by name or by dotted path into nested maps. */
    public Object get(String field) {
        Object value = data;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return FirebaseFirestore.copy(value);
    }

    public String getString(String field) {
        Object value = get(field);
        if (value != null && !(value instanceof String)) {
            throw new RuntimeException("Field '" + field + "' is not a java.lang.String");
        }
        return (String) value;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }
}
