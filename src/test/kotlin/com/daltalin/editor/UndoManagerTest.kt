/*
 * Unit tests of UndoManager on a bare SpannableStringBuilder, with no editor involved. Each edit
 * is recorded as its offset, the removed text and the inserted text, before the change is applied
 * to the text. undo and redo change the text themselves and return an offset, or -1 when nothing
 * is left. The tests check that typed characters group into words, that backspaces merge into one
 * edit, and that the history survives Java serialization.
 */
package com.daltalin.editor

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.Editable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class UndoManagerTest {

    /** Types [s] one character at a time, recording each like EditorView does. */
    private fun type(undo: UndoManager, text: SpannableStringBuilder, s: String) {
        // The record comes before the append, so its offset is the length before the character
        // goes in.
        for (c in s) {
            undo.record(text.length, "", c.toString())
            text.append(c)
        }
    }

    @Test
    fun typingUndoesWordByWordAndRedoes() {
        val undo = UndoManager()
        val text = SpannableStringBuilder()
        type(undo, text, "hello world")
        // Undoing "hello world" once removes "world" and returns 6, where it began; the second
        // undo removes "hello " back to 0, and the third has nothing left, giving -1.
        assertEquals(6, undo.undo(text))
        assertEquals("hello ", text.toString())
        assertEquals(0, undo.undo(text))
        assertEquals("", text.toString())
        assertEquals(-1, undo.undo(text))
        assertEquals(6, undo.redo(text))
        assertEquals("hello ", text.toString())
        // A new record after an undo clears the redo history.
        undo.record(6, "", "x")
        assertFalse(undo.canRedo())
    }

    @Test
    fun backspacesJoinAndComeBackAsOneMarkedEdit() {
        val undo = UndoManager()
        val text = SpannableStringBuilder("abcd")
        // Deleting at 3, 2 and 1 in turn removes "d", "c" and "b"; one undo puts all three back
        // and returns 4, the offset just after the restored "bcd".
        for (i in 3 downTo 1) {
            undo.record(i, text.subSequence(i, i + 1), "")
            text.delete(i, i + 1)
        }
        var marked = false
        // The watcher spans the whole text, so it sees the piece that undo inserts and notes
        // whether that piece carries undo's mark.
        text.setSpan(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                marked = UndoManager.isUndoText(s.subSequence(start, start + count) as Spanned)
            }
            override fun afterTextChanged(s: Editable) {}
        }, 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        assertEquals(4, undo.undo(text))
        assertEquals("abcd", text.toString())
        assertTrue(marked)
        // Only the inserted piece is marked, not the text as a whole.
        assertFalse(UndoManager.isUndoText(text))
    }

    @Test
    fun historySurvivesSerialization() {
        val undo = UndoManager()
        val text = SpannableStringBuilder()
        type(undo, text, "ab")
        // A round trip through Java serialization; the restored manager still undoes "ab" as one
        // word and returns 0.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(undo) }.toByteArray()
        val restored = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as UndoManager
        assertEquals(0, restored.undo(text))
        assertEquals("", text.toString())
    }
}
