/*
 * Lays out, draws and edits one line of text inside the rendering engine's tree of renderers.
 * onMeasure breaks a line that is too long by splitting the remainder off into a new renderer.
 * Drawing, caret positions and hit tests all go through forEachRun, which walks the line's bidi
 * runs in visual order and adds up their x positions from positionX. Key events edit the text
 * through its selection and the engine, and touches only take focus.
 */
package unnamed

import android.graphics.Canvas
import android.text.TextPaint
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View.MeasureSpec
import com.daltalin.text.Bidi
import com.daltalin.text.Editable
import com.daltalin.text.Spanned
import com.daltalin.text.rendering.Renderer
import com.daltalin.text.span.AppearanceSpan
import com.daltalin.text.span.MetricSpan
import com.daltalin.text.span.StyleSpan
import kotlin.math.ceil
import kotlin.math.min

/**
 * One line of text on screen: text[start, end). A line that does not fit the width keeps what fits
 * and hands the rest to a new renderer put after it, which the next measure pass takes up.
 */
class TextRenderer(context: LayoutContext, val text: CharSequence, var start: Int, var end: Int) : Renderer(context) {

    /**
     * The end without the line's newline, which is neither measured nor drawn.
     */
    val visibleEnd: Int
        get() = if (end > start && text[end - 1] == '\n') end - 1 else end

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int, time: Long): Boolean {
        // The unspecified width mode means no limit, so the whole line fits and no split happens.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Float.MAX_VALUE
            else MeasureSpec.getSize(widthMeasureSpec).toFloat()
        val lineEnd = findLineBreak(context, textPaint, maxWidth, start, text).coerceAtMost(end)
        if (lineEnd < end) {
            val rest = TextRenderer(context, text, lineEnd, end)
            end = lineEnd
            // The remainder goes in right after this renderer and is measured in its own turn.
            parent?.insertChild(rest, this)
        }
        // The width covers only the visible part, so a trailing newline adds nothing.
        val width = measureBidiText(context, text, start, visibleEnd, Bidi(text, start, visibleEnd))
        val metrics = textPaint.fontMetricsInt
        // The height is one line of the font, from ascent to descent, plus the leading from
        // spacing; the width respects the spec through resolveSize.
        setMeasuredDimension(resolveSize(widthMeasureSpec, ceil(width).toInt()), metrics.descent - metrics.ascent + spacing)
        return true
    }

    /**
     * Gives each bidi run of the line, in visual order, with its left and right x.
     */
    private inline fun forEachRun(block: (runStart: Int, runEnd: Int, isRtl: Boolean, left: Float, right: Float) -> Unit) {
        val bidi = Bidi(text, start, visibleEnd)
        // Runs are placed left to right from the renderer's x, each starting where the previous
        // one ended.
        var left = positionX.toFloat()
        var index = bidi.startRunIndex
        while (index != -1) {
            val runStart = bidi.getRunStart(index)
            val runEnd = bidi.getRunEnd(index)
            val isRtl = bidi.isRtlRun(index)
            // getRunAdvance measures the whole run up to runEnd, which gives its width.
            val right = left + getRunAdvance(textPaint, text, runStart, runEnd, isRtl, runEnd)
            block(runStart, runEnd, isRtl, left, right)
            left = right
            index = bidi.getNextRunIndex(index)
        }
    }

    /**
     * The x of the caret before offset.
     */
    fun getPositionAt(offset: Int): Float {
        forEachRun { runStart, runEnd, isRtl, left, right ->
            if (offset in runStart..runEnd) {
                // Run ranges include both of their ends, so an offset on a boundary between runs
                // goes to the run that comes first visually.
                return getRunPosition(textPaint, runStart, runEnd, offset, text, isRtl, left, right)
            }
        }
        // An offset outside the line falls back to the line's left edge.
        return positionX.toFloat()
    }

    /**
     * The offset nearest to x; past the end of the line, its visible end.
     */
    fun getOffsetAt(x: Float): Int {
        forEachRun { runStart, runEnd, isRtl, left, right ->
            if (x < right) {
                // The first run whose right edge lies beyond x takes the hit, so an x left of the
                // line lands in the first run.
                return getOffsetPosition(textPaint, runStart, runEnd, text, isRtl, left, right, x)
            }
        }
        return visibleEnd
    }

    override fun onDraw(canvas: Canvas) {
        // Android's ascent is negative, so subtracting it puts the baseline below positionY, and
        // the text hangs from the line's top.
        val baseline = (positionY - textPaint.fontMetricsInt.ascent).toFloat()
        forEachRun { runStart, runEnd, isRtl, left, right ->
            // Pieces between style span edges are drawn each with its own paint.
            var from = runStart
            while (from < runEnd) {
                // Text that is not Spanned has no style changes, so each of its runs is drawn in
                // one piece.
                val to = (text as? Spanned)?.nextSpanTransition(from, runEnd, StyleSpan::class.java) ?: runEnd
                val x1 = getRunPosition(textPaint, runStart, runEnd, from, text, isRtl, left, right)
                val x2 = getRunPosition(textPaint, runStart, runEnd, to, text, isRtl, left, right)
                // The smaller of the two positions is the left edge in either direction, since in
                // a right-to-left run the later offset lies further left; the whole run is passed
                // as context for shaping across pieces.
                canvas.drawTextRun(text, from, to, runStart, runEnd, min(x1, x2), baseline, isRtl, stylePaint(from, to))
                from = to
            }
        }
    }

    private fun stylePaint(from: Int, to: Int): TextPaint {
        val spanned = text as? Spanned ?: return textPaint
        // The paint is a copy, so span changes never reach the shared textPaint; metric spans are
        // applied before appearance spans.
        val paint = TextPaint(textPaint)
        for (span in spanned.getSpans(from, to, MetricSpan::class.java)) span.measureMetrics(context, spanned, paint)
        for (span in spanned.getSpans(from, to, AppearanceSpan::class.java)) span.applyAppearance(context, spanned, paint)
        return paint
    }

    /**
     * On editable text: typed characters and Enter go in at the cursor, Del deletes the selection or
     * the character before the cursor, and the arrows move the cursor.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val editable = text as? Editable ?: return false
        // The selection bounds come from CursorRenderer, and a start of -1 means the text has no
        // cursor, so the key is not handled.
        val start = CursorRenderer.selectionStart(editable)
        val end = CursorRenderer.selectionEnd(editable)
        if (start == -1) return false
        when (keyCode) {
            // With no selection, Del removes one code point before the cursor, so a surrogate pair
            // goes as a whole.
            KeyEvent.KEYCODE_DEL -> if (start != end) editable.delete(start, end)
                else if (start > 0) editable.delete(Character.offsetByCodePoints(text, start, -1), start)
            // Enter goes through the engine instead of the editable, as typed characters do.
            KeyEvent.KEYCODE_ENTER -> renderingEngine.insertText("\n")
            // Left moves from the selection start and Right from its end, so either one collapses
            // a selection and moves one code point past that side.
            KeyEvent.KEYCODE_DPAD_LEFT -> setCursor(editable, if (start > 0) Character.offsetByCodePoints(text, start, -1) else 0)
            KeyEvent.KEYCODE_DPAD_RIGHT -> setCursor(editable, if (end < text.length) Character.offsetByCodePoints(text, end, 1) else end)
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                val line = renderingEngine.getRendererAt(start) ?: return false
                val target = (if (keyCode == KeyEvent.KEYCODE_DPAD_UP) line.findPrecedingTextRenderer()
                    else line.findFollowingTextRenderer()) ?: return false
                // Positions are known only for renderers that have been placed, so moving up or
                // down before layout is refused.
                if (!line.isPlaced || !target.isPlaced) return false
                // Keeps the caret's x: the x of start on this line is looked up as an offset on
                // the target line.
                setCursor(editable, target.getOffsetAt(line.getPositionAt(start)))
            }
            else -> {
                val codePoint = event.unicodeChar
                // Keys that give no character, and Ctrl combinations, return false and are left to
                // other handlers.
                if (codePoint == 0 || event.isCtrlPressed) return false
                renderingEngine.insertCodePoint(codePoint)
            }
        }
        // Every handled branch consumes the key, including a Del at offset 0 that deletes nothing.
        return true
    }

    /**
     * A touched line takes the keys; the event goes on to the parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN requests focus; later moves and the lift change nothing here.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
        return false
    }
}
