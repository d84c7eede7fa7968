/*
 * Accepts zero-length ranges at the shared position's current value, appending each accepted
 * range's span to the list.
 */
package unnamed

import com.daltalin.text.span.Span

import kotlin.jvm.internal.Ref

class CollectEmptyAtEnd(private val position: Ref.IntRef, private val emptySpansAtEnd: ArrayList<Span>): ((SpanRange) -> Boolean) {
    override fun invoke(range: SpanRange) = ((range.start == range.end) and (range.start == position.element))
        .also { if (it) emptySpansAtEnd.add(range.span) }
}
