package unnamed

import com.daltalin.text.span.Span

abstract class SpanRange : Comparable<SpanRange> {
    override fun compareTo(other: SpanRange): Int {
        // higher top flag bits sort first
        // start bigger = higher
        // if start equal, then higher = end smaller
        var cmp: Int = (flags and 0xffffff.inv()).compareTo(other.flags.and(0xffffff.inv()))
        if (cmp != 0) {
            return -cmp
        }
        // for same flags, compare positions
        cmp = start.compareTo(other.start)
        if (cmp != 0) {
            return cmp
        }
        cmp = end.compareTo(other.end)
        // when range is widest
        return if (cmp != 0) -cmp else 0
    }

    abstract val span: Span
    abstract val start: Int
    abstract val end: Int
    abstract val flags: Int
}
