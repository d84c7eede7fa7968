/*
 * Style span that measures its text's metrics using a paint and layout context.
 */
package com.daltalin.text.span

import android.text.TextPaint
import com.daltalin.text.Spanned
import unnamed.LayoutContext

public interface MetricSpan : StyleSpan {
    public fun measureMetrics(context: LayoutContext, text: Spanned, paint: TextPaint)
}
