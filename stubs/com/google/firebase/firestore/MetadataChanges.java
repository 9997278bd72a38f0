// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): whether metadata-only changes raise events.
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
