/*
 * Drives a TextView and its RenderView child on a bare Activity, with frames paused so only looper
 * time advances them. Local helpers tap at view coordinates, type key codes and collect the
 * TextRenderer line renderers from the text's rendering engine. Each assertion block then checks
 * line wrapping, caret placement, the caret's blink on real pixels, and how typing reflows the
 * lines.
 */
package com.daltalin.app.text

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import com.daltalin.text.EditableText
import com.daltalin.text.RenderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import unnamed.TextRenderer
import unnamed.getCursorStart
import unnamed.getRenderingEngine
import java.io.File
import java.time.Duration

/**
 * The example: a TextView in an Activity shows a few lines wrapped to its width, a tap puts the
 * blinking caret there, typed keys go in at the caret and the lines are laid out again. It writes
 * the screenshot target/textview.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextViewExampleTest {

    /**
     * The main looper's shadow, whose idle and idleFor calls run queued work and move the clock.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun showsWrappedTextWithABlinkingCaretThatTapsMoveAndKeysTypeAt() {
        ShadowChoreographer.setPaused(true) // frames, and so the caret's blink, follow the clock
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val textView = TextView(activity)
        textView.setBackgroundColor(Color.WHITE)
        activity.setContentView(textView)
        val view = textView.getChildAt(0) as RenderView
        // With horizontal scrolling off, long lines must wrap to the view width.
        view.scrollHorizontally = false
        val text = EditableText("The quick brown fox jumps over the lazy dog.\nA second line.\nEnd")
        view.text = text
        // Lets the first layout pass run before the engine is read.
        looper.idleFor(Duration.ofMillis(100))
        val engine = getRenderingEngine(text)!!
        fun lines() = engine.renderers.filterIsInstance<TextRenderer>()
        fun tap(x: Float, y: Float) {
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
            // 400 ms of looper time lets work posted after the tap run before the next check.
            looper.idleFor(Duration.ofMillis(400))
        }
        fun type(vararg keys: Int) {
            for (key in keys) activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            looper.idle()
        }
        // One pixel inside the right edge and two below the last line's top, which lies past that
        // line's text.
        fun tapEnd() = lines().last().let { tap(view.width - 1f, it.startY + 2f) }
        fun screenshot() = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            .also { textView.draw(Canvas(it)) }

        // The first line wraps: there are more lines than the text's three, one below the other,
        // each within the width, together covering the whole text.
        val wrapped = lines()
        assertTrue(wrapped.size > 3)
        // Each line must begin where the one above ended, both in text offset and in y position.
        wrapped.zipWithNext { above, below ->
            assertEquals(above.end, below.start)
            assertEquals(above.endY, below.startY)
        }
        assertEquals(text.length, wrapped.last().end)
        assertTrue(wrapped.all { it.measuredWidth <= view.width - view.paddingLeft - view.paddingRight })

        // A tap at the start of the second line puts the caret there; a typed key goes in before it.
        val second = wrapped[1]
        tap(second.startX + 1f, second.startY + 2f)
        assertEquals(second.start, getCursorStart(text))
        type(KeyEvent.KEYCODE_X)
        assertEquals('x', text[second.start])
        assertEquals(second.start + 1, getCursorStart(text))

        // A tap past the end of the last line moves the caret to the end, where it blinks.
        tapEnd()
        assertEquals(text.length, getCursorStart(text))
        val caret = engine.getRendererAt(text.length)!!
        // Two pixels right of the caret's x at the end offset, and vertically centred on that
        // line.
        val x = caret.getPositionAt(text.length).toInt() + 2
        val y = (caret.startY + caret.endY) / 2
        assertEquals(Color.BLACK, screenshot().getPixel(x, y))
        // Six pixels further right is past the caret, on the white background.
        assertEquals(Color.WHITE, screenshot().getPixel(x + 6, y))
        // After 1000 ms the caret must be off, and after 700 ms more on again.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(Color.WHITE, screenshot().getPixel(x, y))
        looper.idleFor(Duration.ofMillis(700))
        assertEquals(Color.BLACK, screenshot().getPixel(x, y))

        // Keys and the input method type at the end, the last line wraps; Enter starts a new line.
        val count = lines().size
        // Spaces map to KEYCODE_SPACE and letters to KEYCODE_ plus the uppercase letter, as in
        // KEYCODE_O.
        type(*" of the story told here".map {
            if (it == ' ') KeyEvent.KEYCODE_SPACE else KeyEvent.keyCodeFromString("KEYCODE_${it.uppercaseChar()}")
        }.toIntArray())
        // The period comes through the input connection instead, with the caret placed after it.
        view.onCreateInputConnection(EditorInfo())!!.commitText(".", 1)
        looper.idle()
        assertTrue(text.endsWith("\nEnd of the story told here."))
        assertEquals(count + 1, lines().size)
        val typed = text.length
        // Enter adds a newline, Del removes it and Enter adds it again, so the text grows by
        // exactly one.
        type(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER)
        assertEquals(typed + 1, text.length)
        assertTrue(text.endsWith("here.\n"))
        assertEquals(text.length, getCursorStart(text))
        // The trailing newline must produce an empty line renderer starting at the text's end,
        // just below the last line.
        val (last, empty) = lines().takeLast(2)
        assertEquals(text.length, empty.start)
        assertEquals(last.endY, empty.startY)

        tapEnd()
        val file = File("target/textview.png")
        screenshot().compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        assertTrue(file.length() > 0)
    }
}
