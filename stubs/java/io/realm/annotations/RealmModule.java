// Stands in for Realm's RealmModule annotation (in-memory object store, no native code): the store keeps any
// RealmObject class, so a module is only a mark.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Realm's own annotation takes elements such as classes and library; this one takes none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
}
