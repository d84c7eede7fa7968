/*
 * Accepts only zero-length ranges that start and end at next.
 */
package unnamed

class EmptyAtNext(private val next: Int) : ((SpanRange) -> (Boolean)) {
    override fun invoke(it: SpanRange) = (it.start == it.end) && (it.start == next)
}
