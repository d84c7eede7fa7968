/*
 * Draws the numbers of the visible lines right-aligned in its right padding, beside a SymbolView
 * that is as tall as the text. update() sets the padding and the symbol column from the editor's
 * text size and line count, then redraws. onDraw reads the editor's layout and this view's scroll
 * offset, which must match the editor's. Touches are remembered so that a long click can be turned
 * into the line under the finger.
 */
package com.daltalin.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * The gutter left of an editor's text: the symbols of its lines and their numbers. The EditText
 * scrolls it along with the text.
 */
class LineNumbers(context: Context, private val editor: EditText) : LinearLayout(context) {

    interface OnLineLongClickListener {
        fun onLineLongClick(line: Int)
    }

    val symbolView = SymbolView(context, editor)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var lineCount = -1
    /**
     * Kept from the last touch, because the long-click listener gets no coordinates.
     */
    private var touchY = 0f
    private var onLineLongClickListener: OnLineLongClickListener? = null

    init {
        setWillNotDraw(false)
        paint.color = Color.GRAY
        paint.textAlign = Paint.Align.RIGHT
        paint.typeface = Typeface.MONOSPACE
        // The symbol column is 1.2 times the text size wide, and update() keeps it that way.
        val size = (editor.textSize * 1.2f).toInt()
        addView(symbolView, LayoutParams(size, LayoutParams.MATCH_PARENT))
        setOnLongClickListener {
            val layout = editor.layout
            if (layout != null)
                // The touch height plus the scroll, minus the editor's top padding, gives a layout
                // height. The result reports whether a layout existed.
                onLineLongClickListener?.onLineLongClick(layout.getLineForVertical((touchY + scrollY).toInt() - editor.totalPaddingTop))
            layout != null
        }
        update()
    }

    fun setOnLineLongClickListener(listener: OnLineLongClickListener) {
        onLineLongClickListener = listener
    }

    fun setOnSymbolClickListener(listener: SymbolView.OnSymbolClickListener) {
        symbolView.setOnSymbolClickListener(listener)
    }

    /** Follows the editor's text size and line count. */
    fun update() {
        val count = editor.lineCount
        if (paint.textSize != editor.textSize || count != lineCount) {
            paint.textSize = editor.textSize
            lineCount = count
            // Leaves room for at least two digits. Example: 1234 lines reserve the width of "9999"
            // plus half the text size.
            val digits = maxOf(2, count.toString().length)
            setPadding(0, 0, (paint.measureText("9".repeat(digits)) + paint.textSize / 2).toInt(), 0)
            symbolView.layoutParams.width = (editor.textSize * 1.2f).toInt()
            symbolView.requestLayout()
        }
        // Redraws on every call, because edits and scrolling change the numbers shown even when
        // the width stays the same.
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchY = event.y
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        val layout = editor.layout ?: return
        val top = editor.totalPaddingTop
        // The numbers end a quarter of the text size left of the edge, inside the reserved
        // padding.
        val x = width - paint.textSize / 4
        val first = layout.getLineForVertical(scrollY - top)
        val last = layout.getLineForVertical(scrollY + height - top)
        for (line in first..last)
            canvas.drawText((line + 1).toString(), x, (top + layout.getLineBaseline(line)).toFloat(), paint)
    }
}
