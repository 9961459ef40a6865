// Stand-in for Realm's RealmList (Realm's native database runs on no JVM here): a plain list held
// by a stored object; the store copies it with its owner.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
