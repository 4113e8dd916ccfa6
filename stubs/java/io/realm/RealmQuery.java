// Stands in for Realm's RealmQuery (in-memory object store, no native code). Conditions name Java fields, with dotted
// paths through links and lists (a path through a list matches when any element matches). Conditions are joined
// with and, or() starts an alternative, and beginGroup/endGroup bracket them.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Supplier<List<E>> source;
    /** The open groups, innermost first. A group is a list of alternatives, each a list of conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(Realm realm, Supplier<List<E>> source) {
        this.realm = realm;
        this.source = source;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return any(fieldName, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return any(fieldName, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return any(fieldName, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return any(fieldName, v -> Realm.equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return any(fieldName, v -> !Realm.equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return any(fieldName, v -> !Realm.equal(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        return any(fieldName, v -> Arrays.asList(values).contains(v));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return any(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return any(fieldName, v -> v != null);
    }

    /** A string or a list that has something in it. */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        return any(fieldName, v -> v instanceof String ? !((String) v).isEmpty() : v instanceof List && !((List<?>) v).isEmpty());
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return any(fieldName, v -> v instanceof String && fold((String) v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return beginsWith(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return any(fieldName, v -> v instanceof String && fold((String) v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return any(fieldName, v -> v != null && Realm.compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return any(fieldName, v -> v != null && Realm.compare(v, value) >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return any(fieldName, v -> v != null && Realm.compare(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return any(fieldName, v -> v != null && Realm.compare(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return any(fieldName, v -> v != null && Realm.compare(v, value) <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return any(fieldName, v -> v != null && Realm.compare(v, value) <= 0);
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<Predicate<Object>>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Subgroup required before calling 'endGroup()'");
        }
        return add(matcher(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<Predicate<Object>>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortFields.add(fieldName);
        sortOrders.add(sortOrder);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, evaluator(sortFields, sortOrders));
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, evaluator(Collections.singletonList(fieldName), Collections.singletonList(sortOrder)));
    }

    public E findFirst() {
        List<E> rows = evaluator(sortFields, sortOrders).get();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluator(sortFields, sortOrders).get().size();
    }

    /** The query as it stands now, run again each time it is called. */
    private Supplier<List<E>> evaluator(List<String> fields, List<Sort> orders) {
        // Only the outermost group is read, so conditions inside a group that endGroup() has not
        // closed are left out. Realm instead throws UnsupportedOperationException for such a
        // query.
        final Predicate<Object> filter = matcher(groups.getLast());
        Comparator<Object> comparator = null;
        for (int i = 0; i < fields.size(); i++) {
            Comparator<Object> next = comparator(fields.get(i), orders.get(i));
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        final Comparator<Object> order = comparator;
        return () -> {
            List<E> rows = new ArrayList<>();
            for (E row : source.get()) {
                if (filter.test(row)) {
                    rows.add(row);
                }
            }
            if (order != null) {
                rows.sort(order);
            }
            return Collections.unmodifiableList(rows);
        };
    }

    /** Sorts on the first value of a field path; nulls come first in ascending order. */
    static Comparator<Object> comparator(String fieldName, Sort sortOrder) {
        final String[] path = fieldName.split("\\.");
        Comparator<Object> comparator = (a, b) -> Realm.compare(first(a, path), first(b, path));
        return sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator;
    }

    private static Object first(Object object, String[] path) {
        List<Object> values = Realm.values(object, path, 0, new ArrayList<>());
        return values.isEmpty() ? null : values.get(0);
    }

    private RealmQuery<E> any(String fieldName, final Predicate<Object> test) {
        final String[] path = fieldName.split("\\.");
        return add(object -> Realm.values(object, path, 0, new ArrayList<>()).stream().anyMatch(test));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    /** A group matches when all the conditions of one of its alternatives match (none means all match). */
    private static Predicate<Object> matcher(List<List<Predicate<Object>>> group) {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        for (List<Predicate<Object>> conditions : group) {
            alternatives.add(new ArrayList<>(conditions));
        }
        return object -> alternatives.stream().anyMatch(conditions -> conditions.stream().allMatch(c -> c.test(object)));
    }

    private static String fold(String value, Case casing) {
        // Case.INSENSITIVE lowercases any Unicode letter here. Realm folds only Latin-1 characters
        // and compares all others with their case.
        return casing == Case.INSENSITIVE ? value.toLowerCase(Locale.ROOT) : value;
    }
}
