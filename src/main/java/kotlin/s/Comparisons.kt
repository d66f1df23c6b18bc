@file:JvmName("b")
package kotlin.s

/**
 * Compares two nullable Comparable values. Null is considered less than any value.
 */
public fun <T: Comparable<*>> a(a: T?, b: T?): Int {
    // The identity check comes first, so two nulls or the same instance compare as equal without
    // calling compareTo.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1

    return (a as Comparable<Any>).compareTo(b)
}

/**
 * Returns a comparator that compares `Comparable` objects in natural order.
 */
@Suppress("UNCHECKED_CAST")
public fun <T : Comparable<T>> b(): Comparator<T> = e_2.a as Comparator<T>
