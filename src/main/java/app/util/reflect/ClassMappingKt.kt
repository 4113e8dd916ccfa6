package app.util.reflect

import kotlin.reflect.KClass

/**
 * Returns the wrapper class of the primitive type this class represents.
 * <p>If this class does not represent a primitive type,
 * then the same class is returned.
 */
fun <T: Any> KClass<T>.toJavaObjectType(): Class<T> {
    // For a primitive KClass such as Int::class, java gives the primitive class (int); its name
    // selects the wrapper below.
    var clazz: Class<*> = java
    if (clazz.isPrimitive){
        clazz = when(clazz.name) {
            "void" -> Void::class.java
            "boolean" -> java.lang.Boolean::class.java
            "char" -> java.lang.Character::class.java
            "byte" -> java.lang.Byte::class.java
            "short" -> java.lang.Short::class.java
            "int" -> java.lang.Integer::class.java
            "long" -> java.lang.Long::class.java
            "float" -> java.lang.Float::class.java
            "double" -> java.lang.Double::class.java
            else -> clazz
        }
    }

    // Unchecked because clazz was widened to Class<*>; the wrapper stands for the same type T.
    @Suppress("UNCHECKED_CAST")
    return clazz as Class<T>
}
