/*
 * Rejects only a zero-length range lying at end; accepts all others.
 */
package unnamed

class NotEmptyAtEnd(private val end: Int) : ((SpanRange) -> (Boolean)) {
    override fun invoke(it: SpanRange) = it.start != end || it.end != end
}
