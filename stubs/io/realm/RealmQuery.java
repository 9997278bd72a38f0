// Stand-in for Realm (io.realm.RealmQuery): conditions on the field values of one model class, run over
// the class's rows in the store (or over earlier results). Conditions are ANDed; or() starts another
// ANDed group, as in Realm. findAll filters, then sorts, then applies the limit.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> source;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz, List<E> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.add(new ArrayList<>());
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static Number number(String field, Object value) {
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Field '" + field + "' is not a number: " + value);
        }
        return (Number) value;
    }

    private RealmQuery<E> add(String field, Predicate<Object> test) {
        RealmStore.getter(clazz, field);
        groups.get(groups.size() - 1).add(row -> test.test(RealmStore.get(row, field)));
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, v -> same(v, value));
    }

    private RealmQuery<E> anyOf(String field, Object[] values) {
        List<Object> list = Arrays.asList(values);
        return add(field, v -> list.stream().anyMatch(x -> same(v, x)));
    }

    public RealmQuery<E> in(String field, String[] values) {
        return anyOf(field, values);
    }

    public RealmQuery<E> in(String field, Integer[] values) {
        return anyOf(field, values);
    }

    public RealmQuery<E> in(String field, Long[] values) {
        return anyOf(field, values);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        boolean insensitive = casing == Case.INSENSITIVE;
        String part = insensitive ? value.toLowerCase(Locale.ROOT) : value;
        return add(field, v -> v != null && (insensitive ? v.toString().toLowerCase(Locale.ROOT) : v.toString()).contains(part));
    }

    public RealmQuery<E> between(String field, int from, int to) {
        return add(field, v -> compare(number(field, v), from) >= 0 && compare(number(field, v), to) <= 0);
    }

    public RealmQuery<E> lessThan(String field, int value) {
        return add(field, v -> compare(number(field, v), value) < 0);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(field, v -> compare(number(field, v), value) < 0);
    }

    public RealmQuery<E> greaterThan(String field, double value) {
        return add(field, v -> compare(number(field, v), value) > 0);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String field, Sort order) {
        RealmStore.getter(clazz, field);
        Comparator<Object> byField = (a, b) -> compare(RealmStore.get(a, field), RealmStore.get(b, field));
        sorts.add(order == Sort.DESCENDING ? byField.reversed() : byField);
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    private boolean matches(Object row) {
        for (List<Predicate<Object>> group : groups) {
            if (group.stream().allMatch(test -> test.test(row))) {
                return true;
            }
        }
        return false;
    }

    public RealmResults<E> findAll() {
        List<E> rows = source != null ? source : (List<E>) realm.store.rows(clazz);
        List<E> hits = new ArrayList<>();
        for (E row : rows) {
            if (matches(row)) {
                hits.add(row);
            }
        }
        for (Comparator<Object> order : sorts) {
            hits.sort(order);
        }
        if (limit >= 0 && hits.size() > limit) {
            hits = new ArrayList<>(hits.subList(0, (int) limit));
        }
        return new RealmResults<>(realm, clazz, hits);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
