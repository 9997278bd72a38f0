// Stand-in for Realm (io.realm.exceptions.RealmException): thrown by the in-memory store, e.g. for a
// repeated primary key on insert.
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String detailMessage) {
        super(detailMessage);
    }
}
