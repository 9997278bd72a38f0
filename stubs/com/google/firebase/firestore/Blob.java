// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): an immutable byte value of a field.
package com.google.firebase.firestore;

import java.util.Arrays;

/**
 * Unlike Firestore's Blob, which implements Comparable<Blob>, this stub has no compareTo, so blobs
 * cannot be sorted here.
 */
public final class Blob {
    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes);
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Blob && Arrays.equals(bytes, ((Blob) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
