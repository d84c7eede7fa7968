/*
 * Checks how EditableText moves span ranges through inserts, deletes and replaces, and how spans
 * that also watch the text are told of edits and of spans coming and going. Span ranges are read
 * back with getSpanStart and getSpanEnd after each edit, so every expected pair follows from the
 * edits before it.
 */
package com.daltalin.text

import com.daltalin.text.span.SingletonSpan
import com.daltalin.text.span.Span
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditableTextTest {

    private class Mark : Span()

    private class Only : Span(), SingletonSpan

    /**
     * One span that records each callback as a string, so the order of events can be compared as a
     * list.
     */
    private class Watcher : Span(), TextWatcher, SpanWatcher {
        val calls = ArrayList<String>()

        override fun onTextChanged(text: Spanned, start: Int, before: Int, count: Int) {
            calls += "text $start $before $count"
        }

        override fun onSpanAdded(text: Spanned, span: Span, start: Int, end: Int) {
            calls += "added $start $end"
        }

        override fun onSpanRemoved(text: Spanned, span: Span, start: Int, end: Int) {
            calls += "removed $start $end"
        }
    }

    private fun EditableText.range(span: Span) = getSpanStart(span) to getSpanEnd(span)

    @Test
    fun spansMoveWithTheEditsAroundThem() {
        val text = EditableText("hello world")
        val start = Mark()
        val word = Mark()
        val whole = Mark()
        text.setSpan(start, 0, 2)
        text.setSpan(word, 6, 11)
        // With no range given, the span covers the whole text and keeps doing so through later
        // edits.
        text.setSpan(whole)

        text.replace(0, 0, ">> ")
        // Inserting three characters at 0 shifts 0..2 to 3..5 and 6..11 to 9..14.
        assertEquals(3 to 5, text.range(start))
        assertEquals(9 to 14, text.range(word))
        // An insert at the span's end offset grows it, 9..14 becoming 9..15.
        text.replace(14, 14, "!")
        assertEquals(9 to 15, text.range(word))
        // Deleting 8..11 removes "o w"; the span's start clamps to 8 and its end drops by 3, from
        // 15 to 12.
        text.delete(8, 11)
        assertEquals(">> hellorld!", text.toString())
        assertEquals(8 to 12, text.range(word))
        // Deleting 0..5 swallows 3..5 whole, so that span collapses to 0..0, and 8..12 shifts to
        // 3..7.
        text.replace(0, 5, "")
        assertEquals(0 to 0, text.range(start))
        assertEquals(0 to text.length, text.range(whole))
        assertEquals(3 to 7, text.range(word))
        // The empty 0..0 span doesn't touch 4..5; the others come back in the order they were
        // added.
        assertEquals(listOf(whole, word), text.getSpans(4, 5, Mark::class.java))
        // From 0 the next boundary of any Mark is 3, where the word span starts.
        assertEquals(3, text.nextSpanTransition(0, 10, Mark::class.java))
        // With no boundary before the limit, the limit 5 itself is returned.
        assertEquals(5, text.nextSpanTransition(3, 5, Mark::class.java))
    }

    @Test
    fun watcherSpansHearOfEditsAndSpansAndASingletonIsReplaced() {
        val text = EditableText("abc")
        val watcher = Watcher()
        // The watcher is set over the whole text, so it hears its own addition as "added 0 3".
        text.setSpan(watcher)
        val first = Only()
        text.setSpan(first, 1, 2)
        val second = Only()
        text.setSpan(second)
        text.replace(1, 2, "xy")
        text.removeSpan(second)

        assertEquals(listOf(watcher), text.getSpansOfType(Span::class.java))
        // Adding the second singleton removes the first at 1..2; replacing 1..2 with "xy" reports
        // start 1, before 1, count 2; the text is then 4 long, so the second span is removed at
        // 0..4.
        assertEquals(listOf("added 0 3", "added 1 2", "removed 1 2", "added 0 3", "text 1 1 2", "removed 0 4"), watcher.calls)
    }
}
