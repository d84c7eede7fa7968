/*
 * Holds the state of a text cursor or selection as a span. That state is the start and end
 * offsets, cached resolved positions, the selection edge and a blink phase driven by Android
 * animators. onTextChanged shifts the offsets with each edit and clears the cached positions, so
 * resolveStart and resolveEnd fall back to computing them through CursorRenderer from the
 * spannable's selection. The animators toggle visibility and redraw through the attached
 * spannable's rendering engine. reset clears all state and restarts the blink from its hold phase.
 */
package unnamed

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.daltalin.text.SelectionEdge
import com.daltalin.text.Spannable
import com.daltalin.text.Spanned
import com.daltalin.text.TextWatcher
import com.daltalin.text.span.SingletonSpan
import com.daltalin.text.span.Span

class CursorData : Span(), TextWatcher, SingletonSpan {
    private val width = 4
    private var startOffset = -1
    private var endOffset = -1
    /**
     * -1 means no cached value; resolveStart then computes the position from the current selection
     * instead.
     */
    private var cachedStart = -1
    private var cachedEnd = -1
    private var edge: SelectionEdge? = null
    private var visible = true
    /**
     * Must be set before resolveStart or resolveEnd runs with an empty cache, since both
     * dereference it with !!. The animators only trigger redraws while it is set.
     */
    var spannable: Spannable? = null
    private val animatorSet: AnimatorSet

    override val flags: Int get() {
        return width
    }

    fun setStartOffset(offset: Int) {
        startOffset = offset
    }

    fun getStartOffset(): Int {
        return startOffset
    }

    fun setEndOffset(offset: Int) {
        endOffset = offset
    }

    fun getEndOffset(): Int {
        return endOffset
    }

    fun setEdge(edge: SelectionEdge?) {
        this.edge = edge
    }

    fun getEdge(): SelectionEdge? {
        return edge
    }

    /**
     * Drawn again after the blink stopped with the text's engine, the cursor starts blinking anew.
     */
    fun isVisible(): Boolean {
        if (!animatorSet.isStarted) animatorSet.start()
        return visible
    }

    fun setCachedStart(cachedStart: Int) {
        this.cachedStart = cachedStart
    }

    fun setCachedEnd(cachedEnd: Int) {
        this.cachedEnd = cachedEnd
    }

    fun resolveStart(context: LayoutContext): Int {
        return if (cachedStart == -1) {
            CursorRenderer.resolveOffset(context, CursorRenderer.selectionStart(spannable!!))
        } else {
            cachedStart
        }
    }

    fun resolveEnd(context: LayoutContext): Int {
        return if (cachedEnd == -1) {
            CursorRenderer.resolveOffset(context, CursorRenderer.selectionEnd(spannable!!))
        } else {
            cachedEnd
        }
    }

    fun reset() {
        cachedStart = -1
        cachedEnd = -1
        startOffset = -1
        endOffset = -1
        edge = null

        // end() then start() restarts from the hold phase, so after a reset the cursor stays shown
        // for 500 ms before blinking again.
        animatorSet.end()
        animatorSet.start()
    }

    // Keeps the cursor shown for a moment, then blinks it until the text has no rendering engine
    init {
        animatorSet = AnimatorSet()
        // A value range of 0 to 0 gives no change; this animator only serves as a 500 ms timer
        // that keeps the cursor visible.
        val holdAnimator = ValueAnimator.ofInt(0, 0)
        holdAnimator.duration = 500
        holdAnimator.addUpdateListener {
            visible = true
            // Without a rendering engine the whole set is cancelled, stopping redraws until
            // isVisible starts it again.
            spannable?.let {ss ->
                getRenderingEngine(ss)?.invalidate() ?: animatorSet.cancel()
            }
        }

        val blinkAnimator = ValueAnimator.ofInt(0, 100)
        blinkAnimator.duration = 700
        blinkAnimator.interpolator = LinearInterpolator()
        blinkAnimator.repeatCount = ValueAnimator.INFINITE
        blinkAnimator.repeatMode = ValueAnimator.REVERSE
        blinkAnimator.addUpdateListener {
            // REVERSE mode runs the value 0→100→0 with 700 ms per leg, and below 50 counts as
            // shown. The hidden span runs from 350 ms to 1050 ms and the shown span from 1050 ms
            // to 1750 ms, so the cursor is about 700 ms on and 700 ms off.
            visible = (it.animatedValue as Int) < 50
            spannable?.let {ss ->
                getRenderingEngine(ss)?.invalidate() ?: animatorSet.cancel()
            }
        }

        animatorSet.play(holdAnimator).before(blinkAnimator)
        animatorSet.start()
    }

    /**
     * An offset before the edit stays, one inside the replaced text goes after the new text, and
     * one after it moves by the change in length.
     */
    override fun onTextChanged(text: Spanned, start: Int, before: Int, count: Int) {
        startOffset = moveOffset(startOffset, start, before, count)
        endOffset = moveOffset(endOffset, start, before, count)
        // Cached positions describe the old text, so they are dropped and recomputed on the next
        // resolve.
        cachedStart = -1
        cachedEnd = -1
    }

    /**
     * Suppose an edit at start 5 replaces three characters with one (before 3, count 1). Offset 4
     * stays 4, offset 6 falls in the replaced text and becomes 6 (5+1), and offset 10 becomes 8.
     */
    private fun moveOffset(offset: Int, start: Int, before: Int, count: Int): Int =
        if (offset < start) offset else if (offset < start + before) start + count else offset + count - before

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return "Cursor data"
    }
}
