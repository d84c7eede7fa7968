/*
 * Thin wrappers over Kotlin's array functions.
 */
package unnamed

object ArrayUtils {

    /**
     * Compares entries with equals; a null element matches a null entry.
     */
    fun <T> contains(array: Array<out T>, element: T): Boolean = array.contains(element)

    /**
     * A null array (listFiles() of a missing folder) gives an empty list.
     */
    fun <T> sorted(array: Array<out T>?, comparator: Comparator<in T>): List<T> =
        array?.sortedWith(comparator) ?: emptyList()
}
