@file:JvmName("a")
package kotlin.w

import kotlin.w.c.c_2

/**
 * Returns the Java wrapper object type for primitive class instances,
 * and the class itself for other class instances.
 */
public val <T : Any> kotlin.y.a<T>.a: Class<T>
    @JvmName("a")
    get() = (this as c_2).b().let {
        // Non-primitive classes are returned unchanged. Primitives map by name to their wrappers,
        // so int gives Integer and void gives Void.
        if (!it.isPrimitive) it
        else when (it.name) {
            "boolean" -> java.lang.Boolean::class.java
            "char" -> java.lang.Character::class.java
            "byte" -> java.lang.Byte::class.java
            "short" -> java.lang.Short::class.java
            "int" -> java.lang.Integer::class.java
            "float" -> java.lang.Float::class.java
            "long" -> java.lang.Long::class.java
            "double" -> java.lang.Double::class.java
            "void" -> java.lang.Void::class.java
            else -> it
        }
    } as Class<T>
