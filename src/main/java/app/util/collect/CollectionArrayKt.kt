package app.util.collect

import java.util.Arrays

private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

// Largest array size allowed when the array has to grow.
private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 2

/**
 * Copies the elements of this collection, in iteration order, into a new Object array.
 * The array grows when the iterator yields more elements than the collection size
 * and is trimmed when it yields fewer.
 * @return[Array<Any?>] An Object Array holding the collection values.
 */
fun Collection<*>.toArray(): Array<Any?>{
    // Read once: the iterator may yield more or fewer elements than this size.
    val size = size

    return when {
        // Every empty collection gets the same shared zero-length array.
        size == 0 -> EMPTY_ARRAY
        else -> {
            var array: Array<Any?> = EMPTY_ARRAY
            val iterator = iterator()
            // When size was non-zero but the iterator is already empty, the shared empty array is
            // returned.
            if(iterator.hasNext()){
                array = arrayOfNulls(size)
                var index = 0
                do {
                    array[index++] = iterator.next()
                    when {
                        index >= array.size -> {
                            // Array filled exactly and nothing left: it is returned without
                            // trimming.
                            if (!iterator.hasNext()) break
                            // Grow by half the current size
                            var capacity = (index * 3 + 1) ushr 1
                            // ushr reads 3*index+1 as unsigned, so it stays non-negative; e.g.
                            // index 10 gives 31 ushr 1 = 15. A result not above index means the
                            // sum wrapped, so the cap is used.
                            if (capacity <= index) {
                                // Already at the cap, so no larger array can be made.
                                if (index >= MAX_ARRAY_SIZE) throw OutOfMemoryError()
                                capacity = MAX_ARRAY_SIZE
                            }
                            array = Arrays.copyOf(array, capacity)
                        }
                        !iterator.hasNext() -> {
                            // The iterator ended early: trim to the count actually read.
                            array = Arrays.copyOf(array, index)
                            break
                        }
                    }
                } while (true)
            }

            array
        }
    }

}

/**
 * Copies the elements of this collection, in iteration order, into an array.
 * @param[array] An Object Array to hold the values. If the collection size is bigger
 * than the array length, a new array of the same component type is returned, otherwise
 * the given array is filled in and the slot after the last value is set to null.
 * @return[Array<Any?>] An Object Array, either newly generated or filled in with input values.
 */
fun Collection<*>.toArray(array: Array<Any?>): Array<Any?>{
    val length = array.size
    val size = size
    var result = array

    when {
        size == 0 -> {
            // Empty collection: a zero-length array is left unchanged, otherwise only slot 0 is
            // set to null.
            if(length > 0)
                result[0] = null
        }
        else -> {
            val iterator = iterator()
            if(iterator.hasNext()){
                var index = 0
                if(size <= length){
                    result = array
                }else{
                    // The new array keeps the argument's runtime component type, so an element not
                    // of that type throws ArrayStoreException.
                    result = java.lang.reflect.Array.newInstance(array.javaClass.componentType, size)as Array<Any?>
                }

                do {
                    result[index++] = iterator.next()
                    when {
                        index >= result.size -> {
                            // When the array is filled exactly, no null is written after the last
                            // value.
                            if (!iterator.hasNext()) break
                            // Grow by half the current size
                            var capacity = (index * 3 + 1) ushr 1
                            if (capacity <= index) {
                                if (index >= MAX_ARRAY_SIZE) throw OutOfMemoryError()
                                capacity = MAX_ARRAY_SIZE
                            }
                            result = Arrays.copyOf(result, capacity)
                        }
                        !iterator.hasNext() -> {
                            // Array equality is identity, so this matches only while still writing
                            // into the caller's array. index is below its size here, because the
                            // branch above handles a full array.
                            when(result){
                                array-> result[index] = null
                                else-> result = Arrays.copyOf(result, index)
                            }
                            break
                        }
                    }
                }while (true)
            }else if(length > 0){
                // size was non-zero but the iterator yielded nothing.
                result[0] = null
            }
        }
    }

    return result
}
