// Stand-in for Realm's @PrimaryKey (Realm's native database runs on no JVM here): marks the field
// that names a stored object; kept at run time so the in-process store can read it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
