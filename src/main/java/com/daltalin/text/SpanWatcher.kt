/*
 * Callbacks for spans added to or removed from Spanned text; both do nothing by default.
 */
package com.daltalin.text

import android.text.NoCopySpan
import com.daltalin.text.span.Span

interface SpanWatcher : NoCopySpan {
    fun onSpanAdded(text: Spanned, span: Span, start: Int, end: Int) {}

    fun onSpanRemoved(text: Spanned, span: Span, start: Int, end: Int) {}
}
