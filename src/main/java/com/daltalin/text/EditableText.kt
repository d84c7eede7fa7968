/*
 * Keeps the characters in a StringBuilder and the spans in an unordered list of Range records,
 * each holding its span, edges, flags and whole-text mark. setSpan drops any earlier range for the
 * same span object or the same SingletonSpan class, then adds the new one. replace edits the
 * characters, moves every edge, then notifies TextWatchers. Every query filters the whole list,
 * and watchers are found among the spans themselves, so a watcher hears events only while it is
 * set on this text.
 */
package com.daltalin.text

import com.daltalin.text.span.SingletonSpan
import com.daltalin.text.span.Span
import unnamed.SpanRange
import unnamed.checkRange

/**
 * Editable text with spans. A span set with a range moves with the edits around it; one set without
 * a range covers the whole text. A text holds one span of each SingletonSpan kind. Every
 * TextWatcher span hears of each edit, every SpanWatcher span of each span added or removed.
 */
class EditableText(text: CharSequence = "") : Editable {

    /**
     * A wholeText range ignores edit positions; replace stretches it to the full length after each
     * edit.
     */
    private class Range(
        override val span: Span,
        override var start: Int,
        override var end: Int,
        override val flags: Int,
        val wholeText: Boolean,
    ) : SpanRange()

    private val chars = StringBuilder(text)
    private val ranges = ArrayList<Range>()

    override val length: Int
        get() = chars.length

    override fun get(index: Int): Char = chars[index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = chars.substring(startIndex, endIndex)

    override fun toString(): String = chars.toString()

    override fun setSpan(obj: Span) = setSpan(obj, 0)

    /**
     * The range starts as 0 to the current length, and replace keeps its end at the length from
     * then on.
     */
    override fun setSpan(obj: Span, flags: Int) = addRange(Range(obj, 0, length, flags, true))

    override fun setSpan(obj: Span, start: Int, end: Int, flags: Int) {
        checkRange(start, end, this)
        addRange(Range(obj, start, end, flags, false))
    }

    private fun addRange(range: Range) {
        val span = range.span
        // find returns the first match only: the same span object by identity, or a singleton of
        // exactly the same class. Its removal notifies SpanWatchers before the addition does.
        ranges.find { it.span === span || span is SingletonSpan && it.span.javaClass == span.javaClass }?.let {
            removeSpan(it.span)
        }
        ranges.add(range)
        // The new range is already in the list, so a SpanWatcher being added hears of itself.
        for (watcher in getSpansOfType(SpanWatcher::class.java)) {
            watcher.onSpanAdded(this, span, range.start, range.end)
        }
    }

    override fun removeSpan(obj: Span) {
        val range = ranges.find { it.span === obj } ?: return
        ranges.remove(range)
        for (watcher in getSpansOfType(SpanWatcher::class.java)) {
            watcher.onSpanRemoved(this, obj, range.start, range.end)
        }
    }

    override fun delete(st: Int, en: Int): Editable = replace(st, en, "")

    /**
     * A span edge before st stays, one inside the replaced text goes to st, and one at or after en
     * moves by the change in length: text typed at a span's end joins it, text typed at its start
     * does not.
     */
    override fun replace(st: Int, en: Int, text: CharSequence): Editable {
        checkRange(st, en, this)
        chars.replace(st, en, text.toString())
        // For example, replacing [2,5) with "ab" gives a delta of -1.
        val delta = text.length - (en - st)
        for (range in ranges) {
            if (range.wholeText) {
                range.end = length
            } else {
                // For example, with the span [3,8) and [2,5) replaced by "ab", the start 3 lies in
                // [2,5) and goes to 2, and the end 8 becomes 7.
                range.start = if (range.start < st) range.start else if (range.start < en) st else range.start + delta
                range.end = if (range.end < st) range.end else if (range.end < en) st else range.end + delta
            }
        }
        for (watcher in getSpansOfType(TextWatcher::class.java)) {
            // The arguments are the start, the old length and the new length; edges have already
            // moved, so watchers see the updated spans.
            watcher.onTextChanged(this, st, en - st, text.length)
        }
        return this
    }

    /**
     * Spans with content overlap [start, end) with content; an empty span or range only has to
     * touch the other.
     */
    private fun Range.overlaps(from: Int, to: Int): Boolean =
        start < to && end > from || start == end && start in from..to || from == to && from in start..end

    private fun <T> rangesOf(start: Int, end: Int, type: Class<T>) =
        ranges.filter { type.isInstance(it.span) && it.overlaps(start, end) }

    override fun <T> getSpans(start: Int, end: Int, type: Class<T>): List<T> =
        rangesOf(start, end, type).sortedBy { it.start }.map { type.cast(it.span) }

    override fun <T> getSpansOfType(type: Class<T>): List<T> =
        ranges.filter { type.isInstance(it.span) }.map { type.cast(it.span) }

    override fun <T> getFirstSpan(start: Int, end: Int, type: Class<T>): T? = getSpans(start, end, type).firstOrNull()

    override fun <T> getFirstSpanOfType(type: Class<T>): T? =
        ranges.firstOrNull { type.isInstance(it.span) }?.let { type.cast(it.span) }

    override fun getSpanTransitions(start: Int, end: Int, type: Class<*>): List<SpanRange> =
        rangesOf(start, end, type).sorted()

    /**
     * The first span edge after start and before limit, or limit when there is none.
     */
    override fun nextSpanTransition(start: Int, limit: Int, type: Class<*>?): Int =
        ranges.filter { type == null || type.isInstance(it.span) }
            .flatMap { listOf(it.start, it.end) }
            .filter { it > start && it < limit }
            .minOrNull() ?: limit

    /**
     * -1 means the object is not set as a span on this text.
     */
    override fun getSpanStart(tag: Any): Int = ranges.find { it.span === tag }?.start ?: -1

    override fun getSpanEnd(tag: Any): Int = ranges.find { it.span === tag }?.end ?: -1
}
