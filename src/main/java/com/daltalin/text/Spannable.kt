/*
 * Spanned text that can also attach spans, with an optional range and flags, and remove them.
 */
package com.daltalin.text

import com.daltalin.text.span.Span

interface Spannable : Spanned {

    fun setSpan(obj: Span)

    fun setSpan(obj: Span, flags: Int = 0)

    fun setSpan(obj: Span, start: Int, end: Int, flags: Int = 0)

    fun removeSpan(obj: Span)

}
