/*
 * Contract for spans that make a renderer for a start-to-end range of text.
 */
package com.daltalin.text.span

import com.daltalin.text.Spanned
import unnamed.LayoutContext
import unnamed.SpanRendererBase

public interface RenderSpan {
    public fun render(context: LayoutContext, text: Spanned, start: Int, end: Int): SpanRendererBase
}
