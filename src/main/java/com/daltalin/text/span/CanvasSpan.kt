/*
 * Contract for spans that draw directly on a canvas for their text.
 */
package com.daltalin.text.span

import android.graphics.Canvas
import com.daltalin.text.Spanned
import unnamed.LayoutContext

public interface CanvasSpan {
    public fun drawCanvas(context: LayoutContext, text: Spanned, canvas: Canvas)
}
