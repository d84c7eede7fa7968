/*
 * Reads, draws and sets the caret and selection of a text, whose offsets live in one CursorData
 * span. setCursor creates that span and a CursorSpan on first use, then asks the rendering engine
 * to redraw. drawCursor paints from the span's offsets after passing them through the span's own
 * resolve methods, and draws nothing when either comes back as -1.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Paint
import com.daltalin.text.Editable
import com.daltalin.text.Spannable
import com.daltalin.text.Spanned
import kotlin.math.max
import kotlin.math.min

/**
 * The cursor of a text lives in its CursorData span; -1 means the text has no cursor.
 */
object CursorRenderer {

    fun selectionStart(spannable: Spannable): Int =
        spannable.getFirstSpanOfType(CursorData::class.java)?.getStartOffset() ?: -1

    fun selectionEnd(spannable: Spannable): Int =
        spannable.getFirstSpanOfType(CursorData::class.java)?.getEndOffset() ?: -1

    /**
     * Keeps an offset inside the text.
     */
    fun resolveOffset(context: LayoutContext, offset: Int): Int =
        if (offset < 0) -1 else min(offset, context.text.length)

    /**
     * Shades the selection on each line it covers, or draws the caret, a bar of CursorSpan's width,
     * while it blinks on. Lines not laid out yet are left out.
     */
    fun drawCursor(context: LayoutContext, text: Spanned, canvas: Canvas) {
        val data = text.getFirstSpanOfType(CursorData::class.java) ?: return
        val start = data.resolveStart(context)
        val end = data.resolveEnd(context)
        val engine = context.renderingEngine
        // Either offset at -1 means there is no usable position, so nothing is drawn.
        if (start == -1 || end == -1) return
        val paint = Paint()
        paint.color = context.textPaint.color
        if (start != end) {
            // 0x40 of 255 makes the selection about a quarter opaque, in the text colour.
            paint.alpha = 0x40
            var line = engine.getRendererAt(start)
            // Stops past the selection's end, at the first line not yet placed, or when no line
            // follows.
            while (line != null && line.start < end && line.isPlaced) {
                val from = line.getPositionAt(max(start, line.start))
                // Clamping to visibleEnd keeps the shading off the part of a line beyond its
                // visible text.
                val to = line.getPositionAt(min(end, line.visibleEnd))
                // min and max order the edges, because the later offset's position can be the
                // smaller x.
                canvas.drawRect(min(from, to), line.startY.toFloat(), max(from, to), line.endY.toFloat(), paint)
                line = line.findFollowingTextRenderer()
            }
        } else if (data.isVisible()) {
            // A line that isn't placed gets no caret.
            val line = engine.getRendererAt(start)?.takeIf { it.isPlaced } ?: return
            val x = line.getPositionAt(start)
            canvas.drawRect(x, line.startY.toFloat(), x + CursorSpan.flags, line.endY.toFloat(), paint)
        }
    }
}

fun getCursorStart(text: Spannable): Int = CursorRenderer.selectionStart(text)

fun getCursorEnd(text: Spannable): Int = CursorRenderer.selectionEnd(text)

/**
 * Puts the caret at offset, restarting its blink. The first call gives the text its CursorData and
 * the CursorSpan that draws it.
 */
fun setCursor(text: Editable, offset: Int) {
    val data = text.getFirstSpanOfType(CursorData::class.java) ?: CursorData().also {
        it.spannable = text
        text.setSpan(it)
    }
    data.reset()
    // Start and end get the same offset, which drawCursor treats as a caret rather than a
    // selection.
    data.setStartOffset(offset)
    data.setEndOffset(offset)
    if (text.getFirstSpanOfType(CursorSpan::class.java) == null) {
        text.setSpan(CursorSpan)
    }
    // When the text has no rendering engine, nothing is redrawn.
    getRenderingEngine(text)?.invalidate()
}
