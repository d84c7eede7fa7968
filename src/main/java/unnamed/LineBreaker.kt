/*
 * Finds where the next line should start when laying out spanned text within a width.
 * findLineBreak first caps the line at the next existing line start or flagged-span transition. It
 * then walks the text segment by segment, measuring each with a paint adjusted by the metric spans
 * active there, and subtracts each width from the remaining space. On overflow it breaks after
 * whitespace if it can, otherwise at the last break opportunity from the shared BreakIterator,
 * otherwise at the overflow point. The result is clamped so it moves past start when the cap
 * allows and never passes the cap.
 */
package unnamed

import android.text.TextPaint
import com.daltalin.text.Spanned
import com.daltalin.text.span.MetricSpan
import java.text.BreakIterator
import java.util.LinkedList

/**
 * Shared by every call; each findLineBreak call resets its text and position, so calls must not
 * overlap.
 */
val lineIterator: BreakIterator = BreakIterator.getLineInstance()

fun findLineBreak(context: LayoutContext, paint: TextPaint, width: Float, start: Int, text: CharSequence): Int {
    // find the preferred break location (respect existing line breaks)
    val nextLineStart = text.findNextLineStart(start)

    // don't allow line breaks inside flagged spans
    val spanned = text as? Spanned
    // A value of -1 means there is no flagged transition, including when the text is not Spanned.
    val flaggedTransition = spanned?.nextSpanTransition(start, nextLineStart, FlaggedSpan::class.java) ?: -1
    val limit = if (flaggedTransition != -1) Math.min(nextLineStart, flaggedTransition) else nextLineStart

    // With nothing or a single character before the cap there is nothing to measure; for example,
    // start 5 and limit 6 returns 6.
    if (start == limit || start + 1 == limit) {
        return limit
    }

    // Shrinks by each measured segment's width, so later segments only get the space that is left.
    var maxWidth = width

    lineIterator.text = text.obtainIterator()

    return run compute@{
        val stops = emptyList<Int>()
        // Metric span ranges between start and the cap; each range gives the span with its start
        // and end.
        val ranges = (text as? Spanned)?.getSpanTransitions(start, limit, MetricSpan::class.java) ?: emptyList()

        if (start != limit) {
            val pending = LinkedList(stops)
            var current = start

            // The loop advances current each pass and ends once current moves past limit, breaks
            // on an empty final segment, or returns on overflow.
            while (current in start..limit) {
                // segment as many spans as possible followed by this measurable
                val segmentEnd = advanceWithStops(current, limit, ranges, false, pending)
                // Keeps ranges that begin inside the segment, cover current, or are zero-length or
                // end exactly at the segment end.
                val active = ranges.filter {
                    current <= it.start && segmentEnd > it.start || it.start == it.end && it.end == segmentEnd ||
                            it.start <= current && it.end > current || current == segmentEnd && it.end == segmentEnd
                }.toMutableList()

                // At the cap no text remains, so only zero-length ranges stay.
                if (current == limit) {
                    active.removeAll { it.start != it.end }
                } else {
                    val zeroWidth = ArrayList<MetricSpan>()
                    active.removeAll {
                        val empty = it.start == it.end && it.start == current
                        if (empty) {
                            zeroWidth.add(it.span as MetricSpan)
                        }
                        empty
                    }

                    if (zeroWidth.isNotEmpty()) {
                        // zero-width spans at the current position are measured on their own
                        val runStart = current
                        val runEnd = current
                        val measurePaint = if (zeroWidth.isEmpty()) paint else TextPaint(paint).also {
                            zeroWidth.first().measureMetrics(context, text as Spanned, it)
                        }
                        val measured = floatArrayOf(0f)
                        val end = runStart + measurePaint.breakText(text, runStart, runEnd, true, maxWidth, measured)

                        if (end < runEnd) {
                            val breakChar = text.getOrNull(end)
                            if (breakChar == ' ' || breakChar == '\t' || breakChar == '\n') {
                                // skip whitespace until the limit is reached
                                for (i in end..limit) {
                                    if (i == limit) {
                                        return@compute i
                                    }
                                    val skipped = text.getOrNull(i)
                                    if (skipped != ' ' && skipped != '\t' && skipped != '\n') {
                                        return@compute i
                                    }
                                }
                            }

                            // break at the last line break opportunity before the overflow
                            var following = lineIterator.following(start)
                            if (start != limit && following != BreakIterator.DONE && following <= limit) {
                                var last = end
                                while (following < end) {
                                    val next = lineIterator.next()
                                    if (next > limit) {
                                        if (following < limit && following < next) {
                                            return@compute if (limit >= end) following else limit
                                        }
                                        return@compute following
                                    }
                                    if (next == BreakIterator.DONE) {
                                        return@compute following
                                    }
                                    last = following
                                    following = next
                                }
                                return@compute last
                            }
                            return@compute if (limit >= end) end else limit
                        }

                        maxWidth -= measured[0]
                    }

                    // Drops ranges that end before this segment's end, so they do not affect its
                    // paint.
                    active.removeAll { it.end < segmentEnd }
                }

                // An empty segment with no spans left means the whole rest fits, and the code
                // after the loop returns limit.
                if (current == segmentEnd && active.isEmpty()) {
                    // this is the end
                    break
                }

                val runStart = current
                val spans = active.map { it.span as MetricSpan }
                // Only the first active span adjusts the copied paint; the caller's paint is never
                // modified.
                val measurePaint = if (spans.isEmpty()) paint else TextPaint(paint).also {
                    spans.first().measureMetrics(context, text as Spanned, it)
                }
                val measured = floatArrayOf(0f)
                // breakText counts how many characters from runStart fit in maxWidth and writes
                // their width into measured.
                val end = runStart + measurePaint.breakText(text, runStart, segmentEnd, true, maxWidth, measured)

                // Fewer characters fit than the segment holds, so the line overflows at end.
                if (end < segmentEnd) {
                    val breakChar = text.getOrNull(end)
                    // When the overflow lands on whitespace, the next line starts at the first
                    // non-whitespace character or at limit. For example, in "ab  cd" with end 2,
                    // this returns 4, so the spaces stay on this line.
                    if (breakChar == ' ' || breakChar == '\t' || breakChar == '\n') {
                        // skip whitespace until the limit is reached
                        for (i in end..limit) {
                            if (i == limit) {
                                return@compute i
                            }
                            val skipped = text.getOrNull(i)
                            if (skipped != ' ' && skipped != '\t' && skipped != '\n') {
                                return@compute i
                            }
                        }
                    }

                    // break at the last line break opportunity before the overflow
                    var following = lineIterator.following(start)
                    if (start != limit && following != BreakIterator.DONE && following <= limit) {
                        var last = end
                        // If the first opportunity already lies at or past end, the loop is
                        // skipped and last stays at end, so the break falls mid-word.
                        while (following < end) {
                            val next = lineIterator.next()
                            // The next opportunity passes the cap, so the break falls at the
                            // current opportunity, or at limit when the cap is below end.
                            if (next > limit) {
                                if (following < limit && following < next) {
                                    return@compute if (limit >= end) following else limit
                                }
                                return@compute following
                            }
                            if (next == BreakIterator.DONE) {
                                return@compute following
                            }
                            last = following
                            following = next
                        }
                        return@compute last
                    }
                    // There is no break opportunity within the cap, so the break falls at the
                    // overflow point, held to limit.
                    return@compute if (limit >= end) end else limit
                }

                // Moving by at least one character guarantees progress when advanceWithStops
                // returns current itself.
                maxWidth -= measured[0]
                current = if (current >= segmentEnd) current + 1 else segmentEnd
            }
        } else {
            val spans = ranges.mapNotNull { if (it.start == it.end) it.span as MetricSpan else null }
            val measurePaint = if (spans.isEmpty()) paint else TextPaint(paint).also {
                spans.first().measureMetrics(context, text as Spanned, it)
            }
            val measured = floatArrayOf(0f)
            val end = start + measurePaint.breakText(text, start, limit, true, maxWidth, measured)

            if (end < limit) {
                val breakChar = text.getOrNull(end)
                if (breakChar == ' ' || breakChar == '\t' || breakChar == '\n') {
                    // skip whitespace until the limit is reached
                    for (i in end..limit) {
                        if (i == limit) {
                            return@compute i
                        }
                        val skipped = text.getOrNull(i)
                        if (skipped != ' ' && skipped != '\t' && skipped != '\n') {
                            return@compute i
                        }
                    }
                }

                // break at the last line break opportunity before the overflow
                var following = lineIterator.following(start)
                if (start != limit && following != BreakIterator.DONE && following <= limit) {
                    var last = end
                    while (following < end) {
                        val next = lineIterator.next()
                        if (next > limit) {
                            if (following < limit && following < next) {
                                return@compute if (limit >= end) following else limit
                            }
                            return@compute following
                        }
                        if (next == BreakIterator.DONE) {
                            return@compute following
                        }
                        last = following
                        following = next
                    }
                    return@compute last
                }
                return@compute if (limit >= end) end else limit
            }

            maxWidth -= measured[0]
        }

        // Everything up to the cap fit, so the line runs to limit.
        limit
    }.coerceAtLeast(start + 1).coerceAtMost(limit)
}
