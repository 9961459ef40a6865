// Stand-in for Realm's RealmQuery (Realm's native database runs on no JVM here): conditions on
// String fields, found by name through reflection, then a search of the objects it was made over.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    /**
     * Read when a find method runs, so a query sees the data of that moment.
     */
    private final Supplier<List<E>> source;
    private final List<Predicate<E>> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz, Supplier<List<E>> source) {
        this.clazz = clazz;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = stringField(fieldName);
        conditions.add(o -> Objects.equals(Realm.read(field, o), value));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        Field field = stringField(fieldName);
        conditions.add(o -> !Objects.equals(Realm.read(field, o), value));
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : source.get()) {
            if (conditions.stream().allMatch(c -> c.test(object))) {
                found.add(object);
            }
        }
        return new RealmResults<>(clazz, found);
    }

    /**
     * Ascending by the field's value, nulls first; equal values keep their stored order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        RealmResults<E> results = findAll();
        List<E> sorted = new ArrayList<>(results);
        sorted.sort(Comparator.comparing(o -> (Comparable) Realm.read(field, o),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return new RealmResults<>(clazz, sorted);
    }

    /**
     * @return the first match, or null when nothing matches.
     */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private Field stringField(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        if (field.getType() != String.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a String field");
        }
        return field;
    }
}
