// Stand-in for Realm's RealmResults (Realm's native database runs on no JVM here): the objects a
// query found, in order, readable by index and iteration and open to a further query.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Class<E> clazz, List<E> items) {
        this.clazz = clazz;
        this.items = items;
    }

    /**
     * A query over these results only.
     */
    public RealmQuery<E> where() {
        return new RealmQuery<>(clazz, () -> items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
