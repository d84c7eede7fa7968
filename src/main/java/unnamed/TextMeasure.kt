package unnamed

import android.graphics.Paint
import android.os.Build
import android.text.TextPaint
import android.view.View
import com.daltalin.text.Bidi
import com.daltalin.text.Spanned
import com.daltalin.text.rendering.Renderer
import com.daltalin.text.rendering.RenderingEngine
import com.daltalin.text.span.MetricSpan
import com.daltalin.text.span.Span
import java.text.BreakIterator
import java.util.LinkedList
import kotlin.math.min

/**
 * One iterator is shared by every boundary lookup, and each lookup rebinds its text first.
 * BreakIterator is not thread-safe, so these lookups belong on one thread.
 */
private val characterIterator = BreakIterator.getCharacterInstance()

fun measureText(context: LayoutContext, start: Int, end: Int, text: CharSequence): Float {
    return measureSpannedText(context, context.textPaint, start, end, text)
}

/**
 * Sums the widths of consecutive runs between span transitions. Each run applies at most one
 * metric span, the first one kept for it. Text that is not Spanned has no transitions and is
 * measured as one run.
 */
fun measureSpannedText(context: LayoutContext, paint: TextPaint, start: Int, end: Int, text: CharSequence): Float {
    val metricSpans = (text as? Spanned)?.getSpanTransitions(start, end, MetricSpan::class.java) ?: emptyList()
    var width = 0F

    if (start == end) {
        // only empty spans apply to an empty range
        val emptySpans = metricSpans.mapNotNull { if (it.start == it.end) it.span else null }
        // With no empty spans this measures an empty range with the plain paint.
        return measureSpanRun(context, paint, text, start, end, emptySpans)
    } else {
        val pendingStops = LinkedList<Int>()
        var spanStart = start
        // The loop ends once spanStart leaves [start, end]. The +1 step below keeps it moving when
        // a run is empty.
        while (start <= spanStart && spanStart <= end) {
            // pendingStops keeps its state across iterations, so it must be created once per walk,
            // not per run.
            val boundsStop = advanceWithStops(spanStart, end, metricSpans, false, pendingStops)
            // Keeps spans that start inside the run, empty spans at its stop, spans already open
            // at spanStart, and, for an empty run, spans ending there.
            val stops = metricSpans.filter {
                spanStart <= it.start && boundsStop > it.start ||
                        it.start == it.end && it.end == boundsStop ||
                        it.start <= spanStart && it.end > spanStart ||
                        spanStart == boundsStop && it.end == boundsStop
            }.toMutableList()

            // At the range end only spans reaching end are kept, so spans that closed earlier are
            // not measured twice.
            if (spanStart == end) {
                stops.removeAll { it.end < end }
            } else {
                // measure the empty spans at the current position
                val emptyStops = ArrayList<Span>()
                stops.removeAll {
                    if (it.start == it.end && it.start == spanStart) {
                        emptyStops.add(it.span)
                        true
                    } else {
                        false
                    }
                }

                // Empty spans at spanStart are measured as their own zero-length run first. That
                // way they don't take the single span slot that measureSpanRun applies to the run
                // itself.
                if (emptyStops.isNotEmpty()) {
                    width += measureSpanRun(context, paint, text, spanStart, spanStart, emptyStops)
                }

                // remove all spans that start after, they will be measured later
                stops.removeAll { it.start >= boundsStop }
            }

            // An empty run with nothing to measure means the walk is done.
            if (spanStart == boundsStop && stops.isEmpty()) break
            width += measureSpanRun(context, paint, text, spanStart, boundsStop, stops.map { it.span })
            // if the next start is the same as the start of the current run then the span range contains only itself
            // we need to advance at least one position to move to the next range
            spanStart = if (spanStart >= boundsStop) spanStart + 1 else boundsStop
        }
    }

    return width
}

/**
 * Measures the text between [start] and [end], applying only the first of the given spans.
 */
private fun measureSpanRun(
    context: LayoutContext,
    paint: TextPaint,
    text: CharSequence,
    start: Int,
    end: Int,
    spans: List<Span>,
): Float {
    val span = spans.firstOrNull() as MetricSpan?
    return if (span == null) {
        paint.measureText(text, start, end)
    } else {
        // Copied so measureMetrics cannot change the caller's paint. A span exists only on Spanned
        // text, so the cast below holds.
        val runPaint = TextPaint(paint)
        span.measureMetrics(context, text as Spanned, runPaint)
        runPaint.measureText(text, start, end)
    }
}

/**
 * The same walk as measureSpannedText, but done per bidi run. Run bounds come from bidi; start and
 * end only limit the shaping context passed to measureRun.
 */
fun measureBidiText(context: LayoutContext, text: CharSequence, start: Int, end: Int, bidi: Bidi): Float {
    val paint = context.textPaint
    var width = 0F

    for (i in 0 until bidi.runCount) {
        val runStart = bidi.getRunStart(i)
        val runEnd = bidi.getRunEnd(i)
        val isRtl = bidi.isRtlRun(i)

        // Every span kind is collected here; measureRun keeps only the MetricSpan ones.
        val runSpans = (text as? Spanned)?.getSpanTransitions(runStart, runEnd, Any::class.java) ?: emptyList()

        if (runStart != runEnd) {
            val pendingStops = LinkedList<Int>()
            var spanStart = runStart
            while (runStart <= spanStart && spanStart <= runEnd) {
                val boundsStop = advanceWithStops(spanStart, runEnd, runSpans, false, pendingStops)
                val stops = runSpans.filter {
                    spanStart <= it.start && boundsStop > it.start ||
                            it.start == it.end && it.end == boundsStop ||
                            it.start <= spanStart && it.end > spanStart ||
                            spanStart == boundsStop && it.end == boundsStop
                }.toMutableList()

                if (spanStart == runEnd) {
                    stops.removeAll { it.end < runEnd }
                } else {
                    // measure the empty spans at the current position
                    val emptyStops = ArrayList<Span>()
                    stops.removeAll {
                        if (it.start == it.end && it.start == spanStart) {
                            emptyStops.add(it.span)
                            true
                        } else {
                            false
                        }
                    }

                    if (emptyStops.isNotEmpty()) {
                        width += measureRun(context, paint, text, spanStart, spanStart, start, end, isRtl, emptyStops)
                    }

                    // remove all spans that start after, they will be measured later
                    stops.removeAll { it.start >= boundsStop }
                }

                if (spanStart == boundsStop && stops.isEmpty()) break
                width += measureRun(
                    context, paint, text, spanStart, boundsStop, start, end, isRtl,
                    stops.map { it.span }
                )
                // advance at least one position when the run is empty
                spanStart = if (spanStart >= boundsStop) spanStart + 1 else boundsStop
            }
        } else {
            // A zero-width bidi run still adds the width of its empty spans.
            val emptySpans = runSpans.mapNotNull { if (it.start == it.end) it.span else null }
            width += measureRun(context, paint, text, runStart, runEnd, start, end, isRtl, emptySpans)
        }
    }

    return width
}

/**
 * Measures the run advance between [start] and [end] with all metric spans applied, using the
 * surrounding character boundaries limited to [contextStart]..[contextEnd] as context.
 */
private fun measureRun(
    context: LayoutContext,
    paint: TextPaint,
    text: CharSequence,
    start: Int,
    end: Int,
    contextStart: Int,
    contextEnd: Int,
    isRtl: Boolean,
    spans: List<Span>,
): Float {
    // Unlike measureSpanRun, every metric span covering the run is applied, in list order.
    val runPaint = spanPaint(context, text, paint, spans.filterIsInstance<MetricSpan>())

    // Context widens past the run so shaping sees neighbouring characters, but never beyond
    // [contextStart, contextEnd]. E.g. start 5, end 8, boundaries 4 and 9: left 4, right 10, which
    // becomes 9 if contextEnd is 9.
    val left = getPrecedingBoundary(text, start).coerceAtLeast(contextStart)
    val right = getFollowingBoundary(text, end).coerceAtMost(contextEnd)
    return measureRunAdvance(
        paint = runPaint,
        text = text,
        start = start,
        end = end,
        contextStart = left,
        contextEnd = right,
        isRtl = isRtl,
    )
}

private fun spanPaint(context: LayoutContext, text: CharSequence, paint: TextPaint, spans: List<MetricSpan>): TextPaint {
    // With no spans the caller's paint is returned itself, not a copy.
    return if (spans.isEmpty()) {
        paint
    } else {
        val runPaint = TextPaint(paint)
        for (span in spans) span.measureMetrics(context, text as Spanned, runPaint)
        runPaint
    }
}

fun measureRunAdvance(
    paint: Paint,
    text: CharSequence,
    start: Int,
    end: Int,
    contextStart: Int,
    contextEnd: Int,
    isRtl: Boolean,
): Float {
    // The getRunAdvance overload needs API 23 (M). Older devices use measureText, which ignores
    // context and direction. Passing end as the offset returns the whole run's advance.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        paint.getRunAdvance(text, start, end, contextStart, contextEnd, isRtl, end)
    } else {
        paint.measureText(text, start, end)
    }
}

/**
 * E.g. AT_MOST 300 with desired 420 gives 300; EXACTLY 300 gives 300 whatever is desired.
 */
fun resolveMeasureSpec(mode: Int, size: Int, desired: Int): Int = when (mode) {
    View.MeasureSpec.UNSPECIFIED -> desired
    View.MeasureSpec.EXACTLY -> size
    View.MeasureSpec.AT_MOST -> min(desired, size)
    else -> throw IllegalArgumentException("Unknown measureSpec mode($mode)")
}

fun resolveSize(spec: Int, desired: Int): Int {
    val mode = View.MeasureSpec.getMode(spec)
    val size = View.MeasureSpec.getSize(spec)
    return resolveMeasureSpec(mode, size, desired)
}

fun RenderingEngine.findTextRenderer(): TextRenderer? = findTextRenderer(context, text)

/**
 * Searches for a matching [TextRenderer] beginning from the first item of the
 * [renderers][RenderingEngine.renderers] list, then moving through its sibling chain
 * using [findFollowingTextRenderer].
 *
 * @see findFollowingTextRenderer
 */
fun findTextRenderer(context: LayoutContext, text: CharSequence): TextRenderer? {
    val first = context.renderingEngine.renderers.getOrNull(0) ?: return null
    // Matching is by identity (===), so an equal copy of the text does not match.
    return if (first is TextRenderer && first.text === text)
        first
    else first.findFollowingTextRenderer(text)
}

fun TextRenderer.findFollowingTextRenderer(): TextRenderer? =
        findFollowingTextRenderer(text)

fun TextRenderer.findPrecedingTextRenderer(): TextRenderer? = findPrecedingTextRenderer(text)

/**
 * Searches for a matching [TextRenderer] beginning from the previous sibling if any.
 *
 * @see findTextRenderer
 * @see findFollowingTextRenderer
 */
fun Renderer.findPrecedingTextRenderer(text: CharSequence): TextRenderer? {
    // Walks backwards through previousSibling and returns the first TextRenderer holding this
    // exact text instance.
    var current = previousSibling

    while (current != null) {
        if (current is TextRenderer && current.text === text) return current
        current = current.previousSibling
    }

    return null
}

/**
 * Searches for a matching [TextRenderer] beginning from the next sibling if any.
 *
 * @see findTextRenderer
 * @see findPrecedingTextRenderer
 */
fun Renderer.findFollowingTextRenderer(text: CharSequence): TextRenderer? {
    // Walks forwards through nextSibling. Starting from the first renderer, this covers the whole
    // list.
    var current = nextSibling

    while (current != null) {
        if (current is TextRenderer && current.text === text) return current
        current = current.nextSibling
    }

    return null
}

fun getPrecedingBoundary(text: CharSequence, offset: Int): Int {
    characterIterator.setText(text.obtainIterator())
    // DONE, e.g. at offset 0, falls back to offset itself.
    return characterIterator.preceding(offset).takeIf { it != BreakIterator.DONE } ?: offset
}

fun getFollowingBoundary(text: CharSequence, offset: Int): Int {
    characterIterator.setText(text.obtainIterator())
    // The result is one past the next boundary, capped at the text length. E.g. length 10, offset
    // 7, next boundary 8 gives 9; at offset 10 DONE gives 10.
    val next = characterIterator.following(offset).takeIf { it != BreakIterator.DONE } ?: offset
    // measure next char
    return (next + 1).coerceAtMost(text.length)
}

fun getOffsetForAdvance(
    paint: Paint,
    text: CharSequence,
    start: Int,
    end: Int,
    isRtl: Boolean,
    advance: Float,
): Int {
    // Unlike measureRun, this context is not clamped to any caller range.
    val contextStart = getPrecedingBoundary(text, start)
    val contextEnd = getFollowingBoundary(text, end)

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        paint.getOffsetForAdvance(text, start, end, contextStart, contextEnd, isRtl, advance)
    } else {
        getOffsetWithBreakText(paint, text, start, end, advance)
    }
}

/**
 * Finds the offset reached by [advance] using [Paint.breakText], snapping to the next
 * character when at least half of it fits in the remaining advance.
 */
private fun getOffsetWithBreakText(paint: Paint, text: CharSequence, start: Int, end: Int, advance: Float): Int {
    val measuredWidth = FloatArray(1)
    // breakText counts forward characters that fit in advance and writes their width into
    // measuredWidth.
    val offset = start + paint.breakText(text, start, end, true, advance, measuredWidth)
    // At the run end there is no next character to round towards.
    if (offset >= end) {
        return offset
    }
    val remaining = advance - measuredWidth[0]
    val next = offset + 1
    // Rounds to the nearer edge. E.g. advance 25, measured 20, next character 8 wide: 5 ≥ 4 gives
    // next; if it is 12 wide, 5 < 6 gives offset.
    return if (remaining < paint.measureText(text, offset, next) / 2) offset else next
}

fun getRunAdvance(
    paint: Paint,
    text: CharSequence,
    start: Int,
    end: Int,
    isRtl: Boolean,
    pivot: Int,
): Float {
    val contextStart = getPrecedingBoundary(text, start)
    val contextEnd = getFollowingBoundary(text, end)

    // Below API 23 the width from start to pivot is measured directly, ignoring direction and
    // context.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        paint.getRunAdvance(text, start, end, contextStart, contextEnd, isRtl, pivot)
    } else {
        measureTextRun(paint, text, start, pivot)
    }
}

private fun measureTextRun(paint: Paint, text: CharSequence, start: Int, end: Int): Float {
    return paint.measureText(text, start, end)
}

/**
 * Gets the position reached at an offset of a bidirectional text run.
 * @param paint The base text paint.
 * @param begin The begin offset of the run (inclusive).
 * @param end The end offset of the run (exclusive).
 * @param pivot The offset whose position is measured.
 * @param text The text which contains the run.
 * @param isRtl Whether or not the run is right-to-left (RTL).
 * @param beginLogicalTail The x-axis position the advance is added to for a left-to-right run.
 * @param endLogicalTail The x-axis position the advance is subtracted from for a right-to-left run.
 * @return The x-axis position of [pivot].
 * @see getOffsetPosition
 */
fun getRunPosition(
    paint: Paint,
    begin: Int,
    end: Int,
    pivot: Int,
    text: CharSequence,
    isRtl: Boolean,
    beginLogicalTail: Float,
    endLogicalTail: Float,
): Float {
    // LTR positions grow from the begin tail; RTL positions shrink from the end tail. E.g. RTL,
    // endLogicalTail 200 and advance 30 give 170.
    return if (!isRtl) {
        beginLogicalTail + getRunAdvance(paint, text, begin, end, false, pivot)
    } else {
        endLogicalTail - getRunAdvance(paint, text, begin, end, true, pivot)
    }
}

/**
 * Gets the offset of a character in a bidirectional text run.
 * @param paint The base text paint.
 * @param begin The begin offset of the run (inclusive).
 * @param end The end offset of the run (exclusive).
 * @param text The text which contains the run.
 * @param isRtl Whether or not the run is right-to-left (RTL).
 * @param beginLogicalTail The x-axis position the advance is measured from for a left-to-right run.
 * @param endLogicalTail The x-axis position the advance is measured from for a right-to-left run.
 * @param offsetPosition The x-axis position of the character being looked up.
 * @return The offset of the nearest character from the given position.
 * @see getRunPosition
 */
fun getOffsetPosition(
    paint: Paint,
    begin: Int,
    end: Int,
    text: CharSequence,
    isRtl: Boolean,
    beginLogicalTail: Float,
    endLogicalTail: Float,
    offsetPosition: Float,
): Int {
    // Inverse of getRunPosition. E.g. LTR, beginLogicalTail 50 and position 80 look up an advance
    // of 30.
    return if (!isRtl) {
        val runAdvance = offsetPosition - beginLogicalTail
        getOffsetForAdvance(paint, text, begin, end, false, runAdvance)
    } else {
        val runAdvance = endLogicalTail - offsetPosition
        getOffsetForAdvance(paint, text, begin, end, true, runAdvance)
    }
}
