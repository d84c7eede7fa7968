/*
 * Returns a sequence's first element, or null when it is empty, through the standard firstOrNull.
 */
package unnamed

object SequenceUtils {

    fun <T> firstOrNull(sequence: Sequence<T>): T? = sequence.firstOrNull()
}
