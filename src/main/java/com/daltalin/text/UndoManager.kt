/*
 * A span that also watches spans and text changes and holds undo and redo stacks; its flags report
 * the capacity, 7.
 */
package com.daltalin.text

import com.daltalin.text.span.Span
import java.util.Stack

class UndoManager : Span(), SpanWatcher, TextWatcher {

    private val capacity = 7

    private val undoStack = Stack<Any>()
    private val redoStack = Stack<Any>()

    override val flags get() = capacity

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    /**
     * Uses a constant string's hash, so every instance shares one hash code, which stays
     * consistent with identity equality.
     */
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return "Undo manager"
    }

}
