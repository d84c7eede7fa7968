/*
 * Attaches, reads and detaches a RenderingEngine kept as a span on the text, and both getters
 * return the first such span. Passing null removes the existing engine span if there is one.
 * Setting a non-null engine throws IllegalStateException while another engine is attached, so
 * callers must clear the old one with null first.
 */
package unnamed

import com.daltalin.text.Spannable
import com.daltalin.text.Spanned
import com.daltalin.text.rendering.RenderingEngine

fun setRenderingEngine(spannable: Spannable, engine: RenderingEngine?) {
    applyRenderingEngine(spannable, engine)
}

fun getRenderingEngine(spannable: Spannable): RenderingEngine? {
    return spannable.getFirstSpanOfType(RenderingEngine::class.java)
}

private fun applyRenderingEngine(spannable: Spannable, engine: RenderingEngine?) {
    if (engine == null) {
        val toRemove = spannable.getFirstSpanOfType(RenderingEngine::class.java)
        if (toRemove != null) spannable.removeSpan(toRemove)
    } else {
        val previous = spannable.getFirstSpanOfType(RenderingEngine::class.java)

        if (previous != null) {
            throw IllegalStateException("The text already has an engine")
        }

        spannable.setSpan(engine)
    }
}

fun getRenderingEngine(spanned: Spanned): RenderingEngine? {
    return spanned.getFirstSpanOfType(RenderingEngine::class.java)
}
