/*
 * Walks the spans of styled text in order. traverseSpans cuts a text into consecutive pieces, each
 * with its span or none. forwardLimit and backwardLimit find the nearest span boundary in either
 * direction, and advanceWithStops uses them to step toward a target while taking stop positions
 * off the front of a queue.
 */
package unnamed

import com.daltalin.text.Spanned

import java.util.LinkedList

/**
 * Returns the next span boundary from start toward end, clipped at the next stop; reaching that
 * stop pops it.
 */
fun advanceWithStops(start: Int, end: Int, data: List<SpanRange>, backward: Boolean, stops: LinkedList<Int>): Int {
    // Only the front stop is consulted, so stops are honoured in queue order.
    val stop: Int? = stops.firstOrNull()
    // When there is nothing left to cross, the front stop is still popped if it sits here, so a
    // stop at the target is not left in the queue.
    if (start == end) {
        if (stop != null && start == stop)
            stops.pop()
        return end
    }
    // Going backward, start is passed as the upper position and end as the lower limit.
    var position: Int = if (!backward) forwardLimit(data, start, end)
        else backwardLimit(data, start, end)
    if (stop != null) {
        // Forward from 2 toward 10, with a span boundary at 7 and a stop at 5, the position
        // becomes min(5, 7) = 5 and the stop is popped.
        position = if (!backward) minOf(stop, position) else maxOf(stop, position)
    }
    // the next stop has been reached
    if (stop != null && position == stop)
        stops.pop()
    return position
}

/**
 * Reports consecutive pieces from 0 to length, each with its span or null for a gap; non-Spanned
 * text is one null piece.
 */
fun <T : Any> traverseSpans(text: CharSequence, type: Class<T>, traverser: ((start: Int, end: Int, span: T?) -> Unit)) {
    // Plain text has no spans to look up, so it is reported as a single gap, even when it is
    // empty.
    if (text !is Spanned) {
        traverser(0, text.length, null)
        return
    }
    val length: Int = text.length
    var position = 0
    while (position <= length) {
        // Each pass fetches the spans over the rest of the text; the first one that is not an
        // empty span at the current position becomes the group.
        val unsorted: Iterable<out T> = text.getSpans(position, length, type)
        val found: MutableList<T> = mutableListOf()
        for (span: T in unsorted) {
            // Spans starting before position are skipped.
            if (text.getSpanStart(span) >= position)
                found.add(span)
        }
        var group: T? = null

        // empty spans at the current position are reported right away
        for (span: T in found) {
            // An empty span at the very end of the text is not reported in this loop; it becomes
            // the group, is reported once below, and the step past it ends the walk.
            if (text.getSpanStart(span) == position
                    && text.getSpanEnd(span) == position
                    && position != length) {
                traverser(position, position, span)
            } else {
                group = span
                break
            }
        }
        if (group == null) {
            // some text left or nothing passed as text
            if (position < length || length == 0)
                traverser(position, length, null)
            return
        }
        val start: Int = text.getSpanStart(group)
        var end: Int = text.getSpanEnd(group)
        // The gap before the chosen span is reported first.
        if (position < start) {
            traverser(position, start, null)
        }
        // an empty span further on is reported on the next pass
        if (start == end && position < start) {
            position = start
            continue
        }
        // Spans that start inside this one are skipped on later passes because position moves to
        // its end; with spans 2..8 and 5..10, only 2..8 is reported.
        traverser(start, end, group)
        position = end
        // An empty span just reported would leave position unchanged, so step past it.
        if (position <= start) position++
    }
}

/**
 * Nearest boundary strictly after start and below end, else end; start 2, end 10, span 4..7 gives
 * 4.
 */
fun forwardLimit(data: List<SpanRange>, start: Int, end: Int): Int {
    var position = end

    for (it: SpanRange in data) {
        val from: Int = it.start; val to: Int = it.end
        // start + 1 <= from means strictly after start, so a boundary at start is ignored and the
        // walk always moves; position > from keeps the smallest boundary whatever the order of
        // data.
        if (((start + 1) <= from) and (position > from)) position = from
        if (((start + 1) <= to) and (position > to)) position = to
    }
    return position
}
/**
 * Greatest boundary strictly between limit and position, else limit; limit 0, position 10, span
 * 4..7 gives 7.
 */
fun backwardLimit(data: List<SpanRange>, position: Int, limit: Int): Int {
    var new = limit

    for (it: SpanRange in data) {
        val from: Int = it.start; val to: Int = it.end
        // A boundary replaces new only when it is greater than new and less than position, so the
        // loop keeps the greatest such boundary whatever the order of data.
        if ((new + 1 <= from) and (position > from)) new = from
        if ((new + 1 <= to) and (position > to)) new = to
    }
    return new
}
