package unnamed

import android.view.View.MeasureSpec
import org.robolectric.RuntimeEnvironment
import com.daltalin.text.EditableText
import com.daltalin.text.RenderView
import com.daltalin.text.Spanned
import com.daltalin.text.span.RenderSpan
import com.daltalin.text.span.Span
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextRendererTest {

    private class Box : Span(), RenderSpan {
        override fun render(context: LayoutContext, text: Spanned, start: Int, end: Int): SpanRendererBase =
            object : SpanRendererBase(context) {}.also { it.spanned = text }
    }

    private fun show(text: EditableText): List<Any> {
        val view = RenderView(RuntimeEnvironment.getApplication())
        view.text = text
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 400)
        shadowOf(android.os.Looper.getMainLooper()).idle()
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
        val line = show(EditableText("abc def\nxyz"))[0] as TextRenderer
        assertEquals(0, line.getOffsetAt(line.startX - 50f))
        for (offset in 0..7) {
            assertEquals(offset, line.getOffsetAt(line.getPositionAt(offset)))
        }
        assertEquals(7, line.getOffsetAt(line.startX + 500f))
    }
}
