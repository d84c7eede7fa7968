/*
 * Provides one shared cursor span that draws the cursor by handing the canvas to CursorRenderer.
 * It returns false for every global touch event. Equality is by identity, so this object equals
 * only itself.
 */
package unnamed

import android.graphics.Canvas
import android.text.NoCopySpan
import android.view.MotionEvent
import com.daltalin.text.Spanned
import com.daltalin.text.span.CanvasSpan
import com.daltalin.text.span.GlobalTouchSpan
import com.daltalin.text.span.SingletonSpan
import com.daltalin.text.span.Span

object CursorSpan : Span(), NoCopySpan, CanvasSpan, GlobalTouchSpan, SingletonSpan {
    private var width = 4

    override val flags: Int get() {
        return width
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun onGlobalTouch(context: LayoutContext, text: Spanned, event: MotionEvent): Boolean {
        return false
    }

    override fun drawCanvas(context: LayoutContext, text: Spanned, canvas: Canvas) {
        CursorRenderer.drawCursor(context, text, canvas)
    }

    override fun toString(): String {
        return "Cursor"
    }
}
