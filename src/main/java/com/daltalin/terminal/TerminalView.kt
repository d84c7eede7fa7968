/*
 * Draws a TermSession's screen as a grid of monospace cells and turns soft-keyboard and hardware
 * key input into text written to the session. The text size sets the cell size, and fitSession
 * resizes the session to however many whole cells fit in the view. onDraw reads the session's
 * screen afresh on every frame. Session updates call invalidate through updateListener, except
 * while paused. Both onKeyDown and the input connection pass their text to send, which applies the
 * one-shot Ctrl latch and then clears it.
 */
package com.daltalin.terminal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import unnamed.ColorScheme

/**
 * Shows a session's screen and sends the keys typed on it to the session. Its size in character
 * cells, from the text size and the display's density, is the size of the session's terminal.
 */
class TerminalView(context: Context, val session: TermSession, metrics: DisplayMetrics?) : View(context) {

    /**
     * The given metrics are used when present, otherwise the view's own resources; density
     * converts the text size from dp to pixels.
     */
    private val density = (metrics ?: context.resources.displayMetrics).density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE }
    private var cellWidth = 1f
    private var cellHeight = 1f
    private var colorScheme = ColorScheme(Color.WHITE, Color.BLACK)
    private var keyboardEnabled = true
    /**
     * This is the latch flipped by toggleCtrl; send clears it after any key, used or not.
     */
    private var ctrl = false
    /**
     * While this is true, session updates do not redraw; onResume invalidates once to catch up.
     */
    private var paused = false

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // This runs before layout, when width and height are 0, so fitSession does nothing; the
        // first real resize comes from onSizeChanged.
        setTextSize(12)
        // This replaces any listener the session already had.
        session.updateListener = { if (!paused) invalidate() }
    }

    fun setKeyboardEnabled(enabled: Boolean) {
        keyboardEnabled = enabled
        // The cursor is drawn only while the keyboard is enabled, so toggling this must redraw.
        invalidate()
    }

    /** The size in density-independent pixels. */
    fun setTextSize(size: Int) {
        // For example, 12 at density 2.0 gives 24 px text.
        paint.textSize = size * density
        // Every cell is as wide as an M, which holds because the typeface is monospace; the floor
        // of 1 keeps fitSession's divisions finite.
        cellWidth = maxOf(1f, paint.measureText("M"))
        cellHeight = maxOf(1f, paint.fontSpacing)
        // The view refits at its current size so the session's columns and rows follow the new
        // cell size.
        fitSession(width, height)
        invalidate()
    }

    fun setColorScheme(scheme: ColorScheme) {
        colorScheme = scheme
        invalidate()
    }

    /** Ctrl applies to the next key typed, then turns off. */
    fun toggleCtrl() {
        ctrl = !ctrl
    }

    fun onPause() {
        paused = true
    }

    fun onResume() {
        paused = false
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = fitSession(w, h)

    private fun fitSession(w: Int, h: Int) {
        // Each dimension is floored to whole cells and kept at least 1; for example, 1080 px at
        // cellWidth 14.4 gives 75 columns. A zero-sized view sends no resize.
        if (w > 0 && h > 0) session.resize(maxOf(1, (w / cellWidth).toInt()), maxOf(1, (h / cellHeight).toInt()))
    }

    override fun onDraw(canvas: Canvas) {
        val screen = session.screen
        canvas.drawColor(colorScheme.background)
        // Android's ascent is negative, so negating it gives the distance from a cell's top to the
        // text baseline.
        val ascent = -paint.fontMetrics.ascent
        for (row in 0 until screen.rows) {
            val chars = screen.getChars(row)
            val top = row * cellHeight
            // A cursor at or past the right edge is drawn in the last cell; -1 means this row has
            // no cursor.
            val cursorColumn = if (keyboardEnabled && row == screen.cursorRow) minOf(screen.cursorColumn, screen.columns - 1) else -1
            var start = 0
            // Each run of cells of one style is drawn at once; the cursor's cell is a run of its own.
            while (start < screen.columns) {
                val style = screen.getStyle(row, start)
                var end = start + 1
                // The cursor's cell stays a run of one; other runs grow until the style changes or
                // they reach the cursor's column.
                if (start != cursorColumn) {
                    while (end < screen.columns && end != cursorColumn && screen.getStyle(row, end) == style) end++
                }
                var foreground = color(screen.getForeground(row, start), colorScheme.foreground, screen.isBold(row, start))
                var background = color(screen.getBackground(row, start), colorScheme.background, false)
                // Being inverse and being the cursor each swap the colours once, so an inverse
                // cell under the cursor shows its normal colours.
                if (screen.isInverse(row, start) != (start == cursorColumn)) foreground = background.also { background = foreground }
                paint.color = background
                canvas.drawRect(start * cellWidth, top, end * cellWidth, top + cellHeight, paint)
                paint.color = foreground
                // end - start characters are drawn from offset start, with the baseline at top +
                // ascent.
                canvas.drawText(chars, start, end - start, start * cellWidth, top + ascent, paint)
                start = end
            }
        }
    }

    /**
     * DEFAULT maps to the scheme's colour; backgrounds pass bold as false, so they are never
     * brightened.
     */
    private fun color(index: Int, default: Int, bold: Boolean): Int = when {
        index == TerminalScreen.DEFAULT -> default
        // A bold foreground in the eight normal colours takes its bright form; for example, index
        // 1 bold gives PALETTE[9].
        bold && index < 8 -> PALETTE[index + 8]
        else -> PALETTE[index]
    }

    override fun performClick(): Boolean {
        if (keyboardEnabled) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
        }
        return super.performClick()
    }

    /**
     * The input method treats this view as a text editor only while the keyboard is enabled.
     */
    override fun onCheckIsTextEditor() = keyboardEnabled

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        if (!keyboardEnabled) return null
        // TYPE_NULL marks the view as having no editable content, so the keyboard acts as a plain
        // key source.
        outAttrs.inputType = InputType.TYPE_NULL
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                // Committed text goes through send, so the Ctrl latch also applies to a single
                // typed character.
                send(text.toString(), false)
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Each character deleted before the cursor becomes one DEL; afterLength is
                // ignored.
                repeat(beforeLength) { session.write("\u007f") }
                return true
            }
        }
    }

    /**
     * Arrows send the VT100 cursor keys, Enter sends \r and Delete sends DEL. A character typed
     * with Ctrl (held, or latched by toggleCtrl) is sent as its control code.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val text = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> "\u001b[A"
            KeyEvent.KEYCODE_DPAD_DOWN -> "\u001b[B"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "\u001b[C"
            KeyEvent.KEYCODE_DPAD_LEFT -> "\u001b[D"
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> "\r"
            KeyEvent.KEYCODE_DEL -> "\u007f"
            KeyEvent.KEYCODE_FORWARD_DEL -> "\u001b[3~"
            KeyEvent.KEYCODE_TAB -> "\t"
            KeyEvent.KEYCODE_ESCAPE -> "\u001b"
            else -> {
                // Ctrl is masked off so that Ctrl+C yields 'c' and send builds the control code
                // itself; 0 means the key has no character, so default handling runs.
                val c = event.getUnicodeChar(event.metaState and KeyEvent.META_CTRL_MASK.inv())
                if (c == 0) return super.onKeyDown(keyCode, event)
                // A code point outside the BMP becomes two chars, so Ctrl never applies to it in
                // send.
                String(Character.toChars(c))
            }
        }
        send(text, event.isCtrlPressed)
        return true
    }

    private fun send(text: String, ctrlPressed: Boolean) {
        // Only single-character text becomes a control code; for example, 'c' (0x63) & 0x1f gives
        // 0x03, and '[' (0x5b) gives 0x1b.
        val control = (ctrl || ctrlPressed) && text.length == 1
        // The latch is cleared whether it was used or not, so it covers only the next key.
        ctrl = false
        session.write(if (control) (text[0].code and 0x1f).toChar().toString() else text)
    }

    companion object {
        /** The 16 colours that SGR codes name: 8 normal ones, then their bright forms. */
        private val PALETTE = intArrayOf(
                0xff000000.toInt(), 0xffcd0000.toInt(), 0xff00a000.toInt(), 0xffb09000.toInt(),
                0xff0000ee.toInt(), 0xffcd00cd.toInt(), 0xff00a0a0.toInt(), 0xffe5e5e5.toInt(),
                0xff7f7f7f.toInt(), 0xffff0000.toInt(), 0xff00d000.toInt(), 0xffe0c000.toInt(),
                0xff5c5cff.toInt(), 0xffff00ff.toInt(), 0xff00e0e0.toInt(), 0xffffffff.toInt())
    }
}
