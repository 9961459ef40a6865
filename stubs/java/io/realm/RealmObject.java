// Stand-in for Realm's RealmObject (Realm's native database runs on no JVM here): the base class of
// the objects that the in-process store of Realm.java keeps.
package io.realm;

/**
 * Base of every stored model class. Objects read back from a Realm are the stored ones: callers
 * read them and must not change them (a Realm refuses changes outside a write transaction).
 */
public abstract class RealmObject {
}
