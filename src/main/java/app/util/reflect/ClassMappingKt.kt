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
            "boolean" -> Boolean::class.javaObjectType
            "char" -> Character::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Integer::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "double" -> Double::class.javaObjectType
            else -> clazz
        }
    }

    // Unchecked because clazz was widened to Class<*>; the wrapper stands for the same type T.
    @Suppress("UNCHECKED_CAST")
    return clazz as Class<T>
}
