/*
 * Rejects only a zero-length range lying at start; accepts all others.
 */
package unnamed

class NotEmptyAtStart(private val start: Int) : ((SpanRange) -> (Boolean)) {
    override fun invoke(it: SpanRange) = it.start != start || it.end != start
}
