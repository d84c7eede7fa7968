/*
 * Character text with spans that can be looked up by range or by type, including the first match,
 * the transitions between span boundaries and each span's start and end.
 */
package com.daltalin.text

import unnamed.SpanRange

interface Spanned : CharSequence {

    fun <T> getSpans(start: Int, end: Int, type: Class<T>): List<T>

    fun <T> getSpansOfType(type: Class<T>): List<T>

    fun <T> getFirstSpan(start: Int, end: Int, type: Class<T>): T?

    fun <T> getFirstSpanOfType(type: Class<T>): T?

    fun getSpanTransitions(start: Int, end: Int, type: Class<*>): List<SpanRange>

    fun nextSpanTransition(start: Int, limit: Int, type: Class<*>?): Int

    fun getSpanStart(tag: Any): Int

    fun getSpanEnd(tag: Any): Int

    companion object

}
