// Stands in for Realm's RealmObjectSchema (in-memory object store, no native code): records the field names a
// migration declares for one class.
package io.realm;

import java.util.LinkedHashSet;
import java.util.Set;

public class RealmObjectSchema {
    private final String className;
    private final Set<String> fieldNames = new LinkedHashSet<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /**
     * The type and the attributes are ignored here. Realm throws IllegalArgumentException for a
     * field type it cannot store.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return add(fieldName);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName);
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<>(fieldNames);
    }

    private RealmObjectSchema add(String fieldName) {
        if (!fieldNames.add(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        return this;
    }
}
