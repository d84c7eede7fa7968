/*
 * Gives renderers and spans a read-only view of a rendering engine through a Context wrapper.
 * Subclasses supply the text, paint, size and scroll offsets, and every derived property below
 * reduces to those few values.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.text.TextPaint
import com.daltalin.text.rendering.RenderingEngine

/**
 * What renderers and spans see of their engine: the text, its paint, and the visible part of the
 * content, which starts at the scroll offsets and is as large as the host view.
 */
abstract class LayoutContext(base: Context) : ContextWrapper(base) {
    abstract val text: CharSequence
    abstract val owner: RenderingEngine
    abstract val textPaint: TextPaint
    abstract val lineCount: Int
    abstract val width: Int
    abstract val height: Int
    abstract val scrollX: Int
    abstract val scrollY: Int

    abstract fun invalidate()

    /**
     * Another name for owner.
     */
    val renderingEngine: RenderingEngine
        get() = owner

    /**
     * The font's leading, added below each line.
     */
    val spacing: Int
        get() = textPaint.fontMetricsInt.leading

    /**
     * left and top are the scroll offsets, so the visible part of the content begins at (scrollX,
     * scrollY).
     */
    val left: Int
        get() = scrollX
    val top: Int
        get() = scrollY

    /**
     * The margin, content and viewport properties repeat left, top, width and height; with scrollY
     * 300 and height 800, the viewport's rows run from 300 up to 1100.
     */
    val leftMargin: Int
        get() = left
    val topMargin: Int
        get() = top
    val contentWidth: Int
        get() = width
    val contentHeight: Int
        get() = height

    val viewportLeft: Int
        get() = left
    val viewportTop: Int
        get() = top
    val viewportWidth: Int
        get() = width
    val viewportHeight: Int
        get() = height
}
