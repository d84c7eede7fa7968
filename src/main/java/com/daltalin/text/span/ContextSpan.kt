/*
 * Contract for spans that set up a text paint from the layout context.
 */
package com.daltalin.text.span

import android.text.TextPaint
import com.daltalin.text.Spanned
import unnamed.LayoutContext

public interface ContextSpan {
    public fun applyContext(context: LayoutContext, text: Spanned, paint: TextPaint)
}
