package unnamed

class EmptyAtNextAlt(private val next: Int) : ((SpanRange) -> (Boolean)) {
    /**
     * Same test as EmptyAtNext: an empty range exactly at next.
     */
    override fun invoke(it: SpanRange) = (it.start == it.end) && (it.start == next)
}
