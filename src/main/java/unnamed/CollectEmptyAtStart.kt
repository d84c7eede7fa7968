/*
 * Accepts zero-length ranges at the shared position's current value, appending each accepted
 * range's span to the list.
 */
package unnamed

import com.daltalin.text.span.Span

import kotlin.jvm.internal.Ref

class CollectEmptyAtStart(private val position: Ref.IntRef, private val emptySpansAtStart: ArrayList<Span>): ((SpanRange) -> Boolean) {
    override fun invoke(range: SpanRange) = ((range.start == range.end) and (range.start == position.element))
        .also { if (it) emptySpansAtStart.add(range.span) }
}
