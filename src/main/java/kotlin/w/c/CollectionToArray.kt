@file:JvmName("e_2")
package kotlin.w.c

private val a = arrayOfNulls<Any>(0)


internal fun <T> a(collection: Collection<*>): Array<T> {
    val size = collection.size

    if (size == 0) {
        // Every empty collection gets the same shared zero-length array, so nothing new is
        // allocated.
        return a as Array<T>
    }

    val iterator = collection.iterator()
    if (!iterator.hasNext()) return a as Array<T>

    // The size is only a hint. The loop below trims the array if the iterator yields fewer
    // elements and grows it if it yields more.
    var result = arrayOfNulls<Any>(size)
    var i = 0

    while (true) {
        result[i++] = iterator.next()

        if (i < result.size) { // collection.size was wrong, the collection has fewer elements
            if (iterator.hasNext()) continue
            result = result.copyOf(i)
            break
        }

        if (!iterator.hasNext()) break

        // the collection has more elements than its size promises

        var newSize = (i * 3 + 1) ushr 1
        // The array grows by half: i = 10 gives (31 ushr 1) = 15. If that overflows, it is capped
        // at Int.MAX_VALUE - 5, and an error is thrown once i is already there.
        if (newSize <= i) {
            if (i >= Int.MAX_VALUE - 5) throw OutOfMemoryError()
            newSize = Int.MAX_VALUE - 5
        }
        result = result.copyOf(newSize)
    }

    return result as Array<T>
}


internal fun <T> b(collection: Collection<*>, array: Array<T>): Array<T> {
    val collectionSize = collection.size
    if (collectionSize == 0) {
        // For an empty collection the caller's array is returned, with its first slot nulled to
        // mark the end.
        if (array.size > 0) {
            (array as Array<Any?>)[0] = null
        }
        return array
    }

    var iterator: Iterator<*>
    var result: Array<T>?

    // tries the fast path, assuming that the collection knows its size
    if (collectionSize != 0 && collection.iterator().also { iterator = it }.hasNext()) {
        // The caller's array is reused when it is large enough. Otherwise a new array with the
        // same component type is allocated.
        result =
            if (collectionSize <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, collectionSize) as Array<T>
        var i = 0
        while (true) {
            result!![i++] = iterator.next() as T
            if (i < result.size) {  // collection.size was wrong, the collection has fewer elements
                if (iterator.hasNext()) {
                    continue
                }
                // A newly allocated array is trimmed to the element count. The caller's array
                // keeps its length instead.
                if (result !== array) {
                    result = result.copyOf(i) as Array<T>
                } else {
                    (array as Array<Any?>)[i] = null  // null-terminate
                }
                break
            }
            if (!iterator.hasNext()) {
                break
            }

            // collection has more elements than 'size' claims

            // grow the array by half
            var newSize = (i * 3 + 1) ushr 1
            if (newSize <= i) {
                // Integer overflow, resize to the maximum size
                if (i >= Int.MAX_VALUE - 5) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 5
            }

            result = result.copyOf(newSize) as Array<T>
        }
    } else {
        if (array.size > 0) {
            (array as Array<Any?>)[0] = null
        }
        result = array
    }

    return result!!
}
