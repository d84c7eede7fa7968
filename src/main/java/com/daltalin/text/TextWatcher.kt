package com.daltalin.text

import android.text.NoCopySpan

/**
 * As a NoCopySpan, it is left out when spanned text is copied.
 */
interface TextWatcher : NoCopySpan {
    /**
     * The text from start, before chars long, has just been replaced by count chars.
     */
    fun onTextChanged(text: Spanned, start: Int, before: Int, count: Int) {}
}
