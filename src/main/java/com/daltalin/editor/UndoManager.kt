/*
 * Keeps two stacks of edits, each a start offset with the removed and added strings. The text
 * watcher calls record for each change, which merges runs of typing or deleting into the last edit
 * and clears the redo stack. undo and redo move one edit between the stacks and write it back into
 * the text with isReplaying set, so that write is not recorded.
 */
package com.daltalin.editor

import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import java.io.Serializable

/**
 * The edit history of an editor's text. It is serialized with its window, so it keeps only
 * plain strings and offsets.
 */
class UndoManager : Serializable {

    /**
     * The fields are mutable so that record can grow the last edit. No edit ever has both strings
     * empty.
     */
    private class Edit(var start: Int, var removed: String, var added: String) : Serializable

    private val undoStack = ArrayList<Edit>()
    private val redoStack = ArrayList<Edit>()

    /** True while undo or redo changes the text, so that change is not recorded again. */
    @Transient
    var isReplaying = false
        private set

    /**
     * Records that [removed] at [start] was replaced by [added]. Typing goes into the last edit
     * word by word, and deleting character by character joins into one edit.
     */
    fun record(start: Int, removed: CharSequence, added: CharSequence) {
        if (isReplaying || (removed.isEmpty() && added.isEmpty())) return
        redoStack.clear()

        val last = undoStack.lastOrNull()
        // last.added is not empty here, because its removed part is empty. added.first() is safe
        // because record returned early when both strings were empty.
        if (last != null && removed.isEmpty() && last.removed.isEmpty()
            && last.start + last.added.length == start
            && !(last.added.last().isWhitespace() && !added.first().isWhitespace())
        ) {
            // Example: typing a, b, space, c gives the edit "ab " and then a new edit "c", because
            // a word that follows whitespace starts a new edit.
            last.added += added
            return
        }
        if (last != null && added.isEmpty() && last.added.isEmpty()) {
            // Backspace deletes before the last deletion, Delete at the same place.
            if (start + removed.length == last.start) {
                // Example: after deleting "x" at 10, a backspace that removes "y" at 9 makes one
                // edit that removes "yx" at 9.
                last.start = start
                last.removed = removed.toString() + last.removed
                return
            }
            if (start == last.start) {
                last.removed += removed
                return
            }
        }
        undoStack += Edit(start, removed.toString(), added.toString())
    }

    fun canUndo() = undoStack.isNotEmpty()

    fun canRedo() = redoStack.isNotEmpty()

    /** Reverts the last edit in [text] and returns the caret offset after it, or -1. */
    fun undo(text: Editable): Int {
        val edit = undoStack.removeLastOrNull() ?: return -1
        redoStack += edit
        // Example: undoing an edit that added "abc" at 5 deletes 5 to 8 and returns 5; redo puts
        // "abc" back and returns 8.
        return replace(text, edit.start, edit.added.length, edit.removed)
    }

    /** Applies the last undone edit to [text] again and returns the caret offset, or -1. */
    fun redo(text: Editable): Int {
        val edit = redoStack.removeLastOrNull() ?: return -1
        undoStack += edit
        return replace(text, edit.start, edit.removed.length, edit.added)
    }

    private fun replace(text: Editable, start: Int, length: Int, replacement: String): Int {
        val marked = SpannableString(replacement)
        if (replacement.isNotEmpty())
            marked.setSpan(UndoText, 0, replacement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The flag and the marker span are cleared in finally, even if the replace throws.
        isReplaying = true
        try {
            text.replace(start, start + length, marked)
        } finally {
            isReplaying = false
            text.removeSpan(UndoText)
        }
        return start + replacement.length
    }

    /** Marks the text that undo and redo put back while the text listeners see it. */
    private object UndoText

    companion object {
        private const val serialVersionUID = 1L

        /** Whether [text] was put back by undo or redo rather than typed. */
        fun isUndoText(text: Spanned): Boolean =
            text.getSpans(0, text.length, UndoText::class.java).isNotEmpty()
    }
}
