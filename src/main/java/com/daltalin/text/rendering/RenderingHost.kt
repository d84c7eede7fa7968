/*
 * Supplies the Android context, paint, view size and scroll state the engine reads, and takes its
 * scroll and redraw requests.
 */
package com.daltalin.text.rendering

import android.content.Context
import android.text.TextPaint

interface RenderingHost {
    fun scrollBy(x: Int, y: Int)
    val context: Context
    val textPaint: TextPaint
    val viewWidth: Int
    val viewHeight: Int
    val scrollX: Int
    val scrollY: Int
    fun invalidate()
}
