/*
 * Wraps java.text.Bidi over the range start..end of a text and reports runs by their positions in
 * the full text. It steps between runs in visual order for the paragraph direction. Empty input is
 * treated as one run from start to end at the base level.
 */
package com.daltalin.text

import unnamed.Clock
import unnamed.TextRunIterator

class Bidi(private val text: CharSequence, val start: Int, val end: Int) {

    val baseLevel: Int
        get() = bidi.baseLevel

    val length: Int
        get() = bidi.length

    private val isEmpty: Boolean
        get() = length == 0

    /**
     * At least one, so lastRunIndex is 0 even for empty text.
     */
    val runCount: Int
        get() = bidi.runCount.coerceAtLeast(1)

    val lastRunIndex: Int
        get() = runCount - 1

    val isLtr: Boolean
        get() = baseLevel == ltrLevel

    val isRtl: Boolean
        get() = baseLevel == rtlLevel

    val startRunIndex: Int
        get() = if (isLtr) 0 else lastRunIndex

    val endRunIndex: Int
        get() = if (isRtl) 0 else lastRunIndex

    var currentRun: Int = 0
        private set

    private val iterator = TextRunIterator(start, end, text)
    private val bidi: java.text.Bidi = java.text.Bidi(iterator)

    /**
     * java.text.Bidi offsets are relative to the analysed range; adding start turns them into
     * positions in text.
     */
    fun getRunStart(index: Int): Int = if (isEmpty) start else bidi.getRunStart(index) + start

    fun getRunEnd(index: Int): Int = if (isEmpty) end else bidi.getRunLimit(index) + start

    fun isLtrRun(index: Int): Boolean = Clock.isLtrLevel(getRunLevel(index))

    fun isRtlRun(index: Int): Boolean = Clock.isRtlLevel(getRunLevel(index))

    private fun getRunLevel(index: Int): Int =
            if (isEmpty) baseLevel else bidi.getRunLevel(index)

    fun getPrevRunIndex(index: Int): Int {
        val runCount = runCount
        if (index < 0 || runCount <= index) {
            return -1
        }

        // Steps back a logical run for an LTR base level and forward otherwise, so with three runs
        // in RTL the previous of 1 is 2 and the previous of 2 is -1.
        val prevIndex = if (baseLevel == ltrLevel) index - 1 else index + 1
        return if (prevIndex < 0 || runCount <= prevIndex) -1 else prevIndex
    }

    fun getNextRunIndex(index: Int): Int {
        val runCount = runCount
        if (index < 0 || runCount <= index) {
            return -1
        }

        val nextIndex = if (baseLevel == ltrLevel) index + 1 else index - 1
        return if (nextIndex < 0 || runCount <= nextIndex) {
            -1
        } else nextIndex

    }

    fun findRunAt(position: Int): Int {
        val runCount = runCount
        var i = 0
        // With runs [0,5) and [5,9), position 5 gives run 1, position 9 still gives run 1 as the
        // end of the last run, and 10 gives -1.
        while (i < runCount) {
            val startPosition = getRunStart(i)
            val endPosition = getRunEnd(i)
            if (startPosition <= position && endPosition > position) {
                return i
            } else if (i + 1 == runCount && position == endPosition) {
                // A position at the very end belongs to the last run
                return i
            }
            ++i
        }

        return -1
    }

    companion object {

        val ltrLevel = 0

        private var rtlLevel = 1
    }
}
