/*
 * Robolectric tests, with native graphics, that build a RenderView for a text, lay it out at 600
 * by 400 and run the main looper, then check the renderers of the text's rendering engine, offset
 * and x mapping on a line, backward stepping over span edges, when blink animators run, and
 * scrolling. Most tests read state only after view() has drained the queue, so work the view posts
 * has already run.
 */
package unnamed

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.View.MeasureSpec
import com.daltalin.text.SpanEngine
import com.daltalin.text.span.BlinkSpan
import java.time.Duration
import java.util.LinkedList
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.RuntimeEnvironment
import com.daltalin.text.EditableText
import com.daltalin.text.RenderView
import com.daltalin.text.Spanned
import com.daltalin.text.span.RenderSpan
import com.daltalin.text.span.Span
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextRendererTest {

    /**
     * A span that takes part in rendering. It supplies its own renderer, which the first test sees
     * as anything that is not a TextRenderer.
     */
    private class Box : Span(), RenderSpan {
        override fun render(context: LayoutContext, text: Spanned, start: Int, end: Int): SpanRendererBase =
            object : SpanRendererBase(context) {}.also { it.spanned = text }
    }

    private val looper = shadowOf(android.os.Looper.getMainLooper())

    /**
     * The text is set before measure and layout so both use it. Idling the looper runs the work
     * they post, so the engine's renderers exist when show() reads them.
     */
    private fun view(text: EditableText) = RenderView(RuntimeEnvironment.getApplication()).also { view ->
        view.text = text
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 400)
        looper.idle()
    }

    private fun show(text: EditableText): List<Any> {
        view(text)
        // The `!!` makes a test fail here if no rendering engine is found for the text.
        return getRenderingEngine(text)!!.renderers
    }

    @Test
    fun aLineCutShortByARenderSpanKeepsItsLastPart() {
        val text = EditableText("a\nbc\nd")
        text.setSpan(Box(), 3, 4)
        val renderers = show(text)
        assertEquals(
            listOf("0-2", "2-3", "box", "4-5", "5-6"),
            renderers.map { if (it is TextRenderer) "${it.start}-${it.end}" else "box" })
    }

    @Test
    fun theOffsetAtAnXIsTheNearestOneAndStopsBeforeTheNewline() {
        // Renderer 0 is the first line "abc def\n". Offsets 0 to 7 must round-trip through
        // getPositionAt. An x far to the right gives 7, the place before the newline, and never 8.
        val line = show(EditableText("abc def\nxyz"))[0] as TextRenderer
        assertEquals(0, line.getOffsetAt(line.startX - 50f))
        for (offset in 0..7) {
            assertEquals(offset, line.getOffsetAt(line.getPositionAt(offset)))
        }
        assertEquals(7, line.getOffsetAt(line.startX + 500f))
    }

    @Test
    fun aBackwardStepStopsAtTheNearestSpanEdge() {
        val text = EditableText("abcdefghij")
        text.setSpan(Box(), 4, 7)
        // Transitions of any span type over the whole text. With the Box at 4 to 7, a backward
        // step from 10 (bounded by 0) stops first at 7 and then, from there, at 4.
        val ranges = text.getSpanTransitions(0, 10, Any::class.java)
        assertEquals(7, advanceWithStops(10, 0, ranges, true, LinkedList()))
        assertEquals(4, advanceWithStops(7, 0, ranges, true, LinkedList()))
    }

    @Test
    fun aPlainSelfCallerAndSpanEngineReturn() {
        SelfCaller().call()
        assertEquals("SpanEngine(0)", SpanEngine().toString())
    }

    @Test
    fun theBlinksStopWithTheTextsEngineAndStartAgainWhenItIsShownAgain() {
        // Counts the ValueAnimators that are running, read through a static method called by
        // reflection.
        fun running() = ReflectionHelpers.callStaticMethod<Int>(ValueAnimator::class.java, "getCurrentAnimationsCount")
        ShadowChoreographer.setPaused(true) // frames, and so the blinks, follow the clock
        val canvas = Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888))
        val before = running()
        val text = EditableText("blink")
        text.setSpan(BlinkSpan(), 0, 5)
        setCursor(text, 0)
        val view = view(text).apply { draw(canvas) }
        val blinks = running() - before
        // Drawing a text with a BlinkSpan and a cursor starts two animators more than the
        // baseline.
        assertEquals(2, blinks)
        // Giving the view another text stops them within 100 ms. Setting this text back and
        // drawing starts them again.
        view.text = EditableText("other")
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(before, running())
        view.text = text
        looper.idle()
        view.draw(canvas)
        assertEquals(before + blinks, running())
        // Taken out of its window, the view stops them; back in it and drawn, they run again
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(view)
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(view.isAttachedToWindow)
        (view.parent as ViewGroup).removeView(view)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(before, running())
        activity.setContentView(view)
        looper.idleFor(Duration.ofMillis(100))
        view.draw(canvas)
        assertEquals(before + blinks, running())
    }

    @Test
    fun theScrollbarsShowThePartInViewAndATouchStopsAFling() {
        val view = view(EditableText("long ".repeat(60) + "\nline".repeat(80)))
        // Calls View's protected scroll-extent methods by reflection. With text much wider and
        // taller than the view, the extents equal its 600 by 400 size.
        fun extent(axis: String) = View::class.java.getDeclaredMethod("compute${axis}ScrollExtent")
            .apply { isAccessible = true }.invoke(view)
        assertEquals(listOf(600, 400), listOf(extent("Horizontal"), extent("Vertical")))
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, at: Long, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + at, action, 300f, y, 0))
        // A drag upward from y 350 to 200 over 30 ms ends in a fling. After 50 ms computeScroll
        // has moved scrollY past 100.
        touch(MotionEvent.ACTION_DOWN, 0, 350f)
        touch(MotionEvent.ACTION_MOVE, 10, 300f)
        touch(MotionEvent.ACTION_MOVE, 20, 250f)
        touch(MotionEvent.ACTION_UP, 30, 200f)
        looper.idleFor(Duration.ofMillis(50))
        view.computeScroll()
        val flung = view.scrollY
        assertTrue(flung > 100)
        // A new press at 100 ms stops the fling, so 200 ms later scrollY has not moved.
        touch(MotionEvent.ACTION_DOWN, 100, 200f)
        looper.idleFor(Duration.ofMillis(200))
        view.computeScroll()
        assertEquals(flung, view.scrollY)
    }
}
