package com.daltalin.text

import android.text.NoCopySpan

/**
 * As a NoCopySpan, it is left out when spanned text is copied.
 */
interface SpanWatcher : NoCopySpan {
}
