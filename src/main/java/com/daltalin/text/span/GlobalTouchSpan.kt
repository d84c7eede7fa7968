/*
 * Contract for spans that receive a touch event and answer with a Boolean.
 */
package com.daltalin.text.span

import android.view.MotionEvent
import com.daltalin.text.Spanned
import unnamed.LayoutContext

public interface GlobalTouchSpan {
    public fun onGlobalTouch(context: LayoutContext, text: Spanned, ev: MotionEvent): Boolean
}
