// Stand-in for Realm (io.realm.RealmResults): the rows a query found, in order. The rows are the
// store's own objects, so a change made to one inside a write transaction is a change to the row.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Realm realm, Class<E> clazz, List<E> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        if (rows.isEmpty()) {
            return false;
        }
        realm.store.delete((List<RealmModel>) rows);
        rows.clear();
        return true;
    }

    public boolean deleteFirstFromRealm() {
        if (rows.isEmpty()) {
            return false;
        }
        realm.store.delete(Collections.singletonList((RealmModel) rows.get(0)));
        rows.remove(0);
        return true;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, clazz, rows);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return where().sort(field, order).findAll();
    }

    public Number min(String field) {
        RealmStore.getter(clazz, field);
        Number min = null;
        for (E row : rows) {
            Object value = RealmStore.get(row, field);
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException("Field '" + field + "' is not a number: " + value);
            }
            if (min == null || RealmQuery.compare(value, min) < 0) {
                min = (Number) value;
            }
        }
        return min;
    }
}
