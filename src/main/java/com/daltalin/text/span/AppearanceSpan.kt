/*
 * Style span contract that adjusts the paint for its text under a layout context.
 */
package com.daltalin.text.span

import android.text.TextPaint
import com.daltalin.text.Spanned
import unnamed.LayoutContext

public interface AppearanceSpan : StyleSpan {
    public fun applyAppearance(context: LayoutContext, text: Spanned, paint: TextPaint)
}
