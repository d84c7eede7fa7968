/*
 * A span that also takes the input filter, span watcher and text watcher roles, reports flags of 7
 * and compares by identity. Its hash comes from a fixed string, so every instance hashes alike.
 */
package com.daltalin.text

import com.daltalin.text.span.Span
import unnamed.SpanBase
import java.lang.ref.WeakReference
import java.util.LinkedList

class Formatter : Span(), InputFilter, SpanWatcher, TextWatcher {
    override val flags: Int
        get() = limit

    private val limit = 7

    private val spans = LinkedList<SpanBase>()

    /**
     * Listeners are held through weak references, so being registered does not keep them
     * reachable.
     */
    private val spanAddedListeners = LinkedList<WeakReference<OnSpanAddedListener>>()
    private val spanRemovedListeners = LinkedList<WeakReference<OnSpanRemovedListener>>()

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return "Formatter"
    }

    interface OnSpanAddedListener

    interface OnSpanRemovedListener

}
