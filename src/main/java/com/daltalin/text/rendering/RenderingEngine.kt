/*
 * Renders a character sequence as a tree of renderers under one root layout, keeps that tree in
 * step with text and span changes, and routes drawing, touch and key input to it. The constructor
 * builds a context that reads size and scroll live from the host, then creates one renderer per
 * line and posts a layout pass. Layout requests are coalesced, so at most one performLayout is
 * queued at a time, and a changed width spec rebuilds the renderers before measuring. Each draw
 * clears the active-renderer list, which addActiveRenderer refills and dispatchTouch hit-tests.
 * Text and span watchers are held weakly and told of changes only after the engine has rebuilt.
 */
package com.daltalin.text.rendering

import android.graphics.Canvas
import android.text.TextPaint
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.daltalin.text.Editable
import com.daltalin.text.SpanWatcher
import com.daltalin.text.Spannable
import com.daltalin.text.Spanned
import com.daltalin.text.TextWatcher
import com.daltalin.text.span.CanvasSpan
import com.daltalin.text.span.ContextSpan
import com.daltalin.text.span.GlobalTouchSpan
import com.daltalin.text.span.MetricSpan
import com.daltalin.text.span.RenderSpan
import com.daltalin.text.span.SingletonSpan
import com.daltalin.text.span.Span
import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.Clock
import unnamed.CursorRenderer
import unnamed.AbsolutePositioner
import unnamed.LayoutContext
import unnamed.LayoutParent
import unnamed.RootLayout
import unnamed.TextRenderer
import unnamed.TextRendererFactory
import unnamed.findFollowingTextRenderer
import unnamed.findTextRenderer
import unnamed.TimedNodeList
import unnamed.countLines
import unnamed.getRenderingEngine
import unnamed.setRenderingEngine

/**
 * Being a Span as well as a text and span watcher lets the engine sit on the text it renders and
 * hear that text's edits.
 */
class RenderingEngine(
    private val host: RenderingHost,
    val text: CharSequence
) : Span(), SpanWatcher, TextWatcher, SingletonSpan, Closeable {
    /**
     * Reads the fixed priority of 7 at call time.
     */
    override val flags: Int
        get() = priority
    // Context and settings
    val textPaint
        get() = host.textPaint
    /**
     * Scroll offsets are read from the host on every access and never cached.
     */
    private val scrollX get() = host.scrollX
    private val scrollY get() = host.scrollY
    /**
     * Set only by performLayout, as the root layout size plus padding; both stay 0 until the first
     * posted pass runs.
     */
    var width: Int = 0
        private set
    var height: Int = 0
        private set
    private var paddingLeft = 0
    private var paddingTop = 0
    private var paddingRight = 0
    private var paddingBottom = 0

    var closed = false
        private set
    /**
     * Extra spannables bound by attach, excluding the main text; their CanvasSpans and
     * GlobalTouchSpans take part in draw and dispatchTouch after the main text's.
     */
    private val attachedTexts = ArrayList<Spannable>()
    private val priority = 7
    /**
     * Weak references keep the engine from holding listeners alive; cleared entries are skipped
     * when notifying and dropped by the remove methods.
     */
    private val textWatchers: TimedNodeList<WeakReference<TextWatcher>> = TimedNodeList()
    private val spanWatchers: TimedNodeList<WeakReference<SpanWatcher>> = TimedNodeList()
    /**
     * True from the moment requestLayout posts a pass until performLayout starts, so repeated
     * requests queue only one pass.
     */
    private val layoutPending = AtomicBoolean(false)
    private var suspended = false

    // Scroll distance used for the D-pad keys
    val scrollStep: Int
    val context: LayoutContext
    /**
     * Gets first chance at key events; set through setFocusedRenderer.
     */
    private var focusedRenderer: Renderer? = null

    private val layout: RootLayout
    /**
     * Recounted from the whole text at construction and on every text change.
     */
    var lineCount: Int
        private set
    /**
     * When true the width is measured UNSPECIFIED and padding is not subtracted.
     */
    private var wrapContent = true
    /**
     * Null until the first pass, so that pass keeps the renderers built in init instead of
     * rebuilding them.
     */
    private var lastWidthSpec: Int? = null
    val renderers: List<Renderer>
        get() = layout.children
    // Per-frame state
    private val activeRenderers = LinkedList<Renderer>()

    /**
     * Width and height here are the host view's size, not the engine's measured size; every value
     * is read live.
     */
    private inner class EngineContext : LayoutContext(host.context) {
        private val engine: RenderingEngine = this@RenderingEngine
        override val text: CharSequence
            get() = engine.text
        override val owner: RenderingEngine
            get() = engine
        override val textPaint: TextPaint
            get() = engine.textPaint
        override val lineCount: Int
            get() = engine.lineCount
        override val width: Int
            get() = engine.host.viewWidth
        override val height: Int
            get() = engine.host.viewHeight
        override val scrollX: Int
            get() = engine.host.scrollX
        override val scrollY: Int
            get() = engine.host.scrollY

        override fun invalidate() {
            engine.host.invalidate()
        }
    }

    /**
     * Order matters: the context must exist before the layout and attach use it, and lineCount
     * must be set before renderers that may read it through the context are built.
     */
    init {
        // Called before any other Clock use in the engine.
        Clock.prepare()

        context = EngineContext()
        layout = RootLayout(context)
        // No offsets yet; setPadding replaces this positioner with one shifted by left and top
        // padding.
        layout.positioner = AbsolutePositioner(layout.context)

        lineCount = this.text.countLines()

        if (this.text is Spannable) {
            // Binds the engine to its own text and applies that text's ContextSpans; the main text
            // is never added to attachedTexts.
            this.attach(this.text)
        }

        createRenderers()
        requestLayout()

        // The D-pad scroll step is 20 dp converted to pixels for this context.
        scrollStep = Clock.dpToPx(context, 20).toInt()
    }

    fun addRenderer(renderer: Renderer) {
        if (!Clock.isMainThread()) {
            throw IllegalStateException("This function can only be called on the main thread.")
        }
        layout.addChild(renderer)
    }

    fun attach(spannable: Spannable) {
        // Binding the same spannable twice is a no-op, so ContextSpans are not applied again and
        // attachedTexts gets no duplicate.
        if (getRenderingEngine(spannable) === this) {
            return
        }
        setRenderingEngine(spannable, this)
        if (spannable !== text) {
            attachedTexts.add(spannable)
        }
        for (contextInit in spannable.getSpansOfType(ContextSpan::class.java)) {
            contextInit.applyContext(context, spannable, textPaint)
        }
    }

    fun addTextWatcher(watcher: TextWatcher) {
        if (!Clock.isMainThread()) {
            throw IllegalStateException("This function can only be called on the main thread.")
        }
        textWatchers.add(WeakReference(watcher))
    }

    fun removeTextWatcher(watcher: TextWatcher) {
        if (!Clock.isMainThread()) {
            throw IllegalStateException("This function can only be called on the main thread.")
        }
        // Drops cleared references it passes and stops at the first match; cleared entries after
        // the match stay in the list.
        val iter = textWatchers.listIterator()
        while (iter.hasNext()) {
            val ref = iter.next()
            val actual = ref.get()
            when {
                actual == null -> iter.remove()
                watcher === actual -> {
                    iter.remove()
                    break
                }
            }
        }
    }

    fun addSpanWatcher(watcher: SpanWatcher) {
        if (!Clock.isMainThread()) {
            throw IllegalStateException("This function can only be called on the main thread.")
        }
        spanWatchers.add(WeakReference(watcher))
    }

    fun removeSpanWatcher(watcher: SpanWatcher) {
        if (!Clock.isMainThread()) {
            throw IllegalStateException("This function can only be called on the main thread.")
        }
        val iter = spanWatchers.listIterator()
        while (iter.hasNext()) {
            val ref = iter.next()
            val actual = ref.get()
            when {
                actual == null -> iter.remove()
                watcher === actual -> {
                    iter.remove()
                    break
                }
            }
        }
    }

    /**
     * Building the String from one code point turns a supplementary character into its surrogate
     * pair.
     */
    fun insertCodePoint(codePoint: Int) {
        val buffer = IntArray(1)
        buffer[0] = codePoint
        insertText(String(buffer, 0, 1))
    }

    fun insertText(insertion: CharSequence) {
        if (!Clock.isMainThread()) {
            throw IllegalStateException("This function can only be called on the main thread.")
        }
        val editable = text as? Editable ?: throw IllegalStateException("Text is not editable")
        // -1 means no selection, so nothing is inserted.
        val from = CursorRenderer.selectionStart(editable)
        if (from == -1) {
            return
        }
        // The text from selection start to selection end is replaced; an empty selection makes
        // this a plain insert.
        val to = CursorRenderer.selectionEnd(editable)
        editable.replace(from, to, insertion)
    }

    var isSuspended: Boolean
        get() = suspended
        set(value) {
        // Setting the same value returns early and posts no layout.
        if (suspended == value) {
            return
        }
        suspended = value
        requestLayout()
    }

    var isWrapContent: Boolean
        get() = wrapContent
        set(wrapContent) {
        // Marks the root layout for measuring even when the value is unchanged, then posts a pass.
        this.wrapContent = wrapContent
        layout.requestMeasure()
        requestLayout()
    }

    fun requestLayout() {
        // Only the caller that flips false to true posts; later calls are dropped until the posted
        // pass starts.
        if (!layoutPending.compareAndSet(false, true)) {
            return
        }
        Clock.post {
            performLayout()
        }
    }

    private fun performLayout() {
        // Cleared first so the follow-up requestLayout at the end of this pass can post another.
        layoutPending.set(false)
        if (closed) {
            return
        }
        // Example: with wrap off, width 1080 and padding 16 on each side, the spec is AT_MOST
        // 1048; with wrap on it is UNSPECIFIED with size 1080.
        val widthSpec = if (wrapContent) {
            View.MeasureSpec.makeMeasureSpec(
                context.width,
                View.MeasureSpec.UNSPECIFIED
            )
        } else {
            View.MeasureSpec.makeMeasureSpec(
                context.width - paddingLeft - paddingRight,
                View.MeasureSpec.AT_MOST
            )
        }
        val heightSpec = View.MeasureSpec.makeMeasureSpec(
            context.height,
            View.MeasureSpec.UNSPECIFIED
        )
        // A new width or wrap mode lays the text out in lines anew.
        if (lastWidthSpec != null && lastWidthSpec != widthSpec) {
            // Renderers are rebuilt before measuring so the new lines are measured in this same
            // pass.
            createRenderers()
        }
        lastWidthSpec = widthSpec
        layout.measure(widthSpec, heightSpec, 50)

        layout.layoutAbsolute()
        // Example: a layout 500 wide with 16 left and right padding gives width 532.
        width = layout.layoutWidth + paddingLeft + paddingRight
        height = layout.layoutHeight + paddingTop + paddingBottom
        // If measuring left work undone, another pass is queued rather than looping here.
        if (layout.isNeedsMeasure) {
            requestLayout()
        }
    }

    fun draw(canvas: Canvas) {
        if (closed) {
            return
        }
        // Clearing here means touch dispatch only considers renderers registered while this frame
        // is drawn.
        activeRenderers.clear()
        layout.draw(canvas)
        // CanvasSpans draw after the layout, so they paint over the text; the main text's spans go
        // first, then each attached text's in attach order.
        if (text is Spanned) {
            for (span in text.getSpansOfType(CanvasSpan::class.java)) {
                span.drawCanvas(context, text, canvas)
            }
        }
        for (spannable in attachedTexts) {
            for (span in spannable.getSpansOfType(CanvasSpan::class.java)) {
                span.drawCanvas(context, spannable, canvas)
            }
        }
    }

    fun addActiveRenderer(renderer: Renderer) {
        activeRenderers.add(renderer)
    }

    fun invalidate() {
        context.invalidate()
    }

    private fun scrollBy(x: Int, y: Int) {
        host.scrollBy(x, y)
    }

    fun dispatchTouch(event: MotionEvent): Boolean {
        // Adds the scroll offset to turn view coordinates into content coordinates for the bounds
        // test.
        val x = scrollX + event.x
        val y = scrollY + event.y

        if (text is Spanned) {
            // Global touch spans get the raw event before any renderer; the first to return true
            // consumes it.
            for (span in text.getSpansOfType(GlobalTouchSpan::class.java)) {
                if (span.onGlobalTouch(context, text, event)) {
                    return true
                }
            }
        }
        for (spannable in attachedTexts) {
            for (span in spannable.getSpansOfType(GlobalTouchSpan::class.java)) {
                if (span.onGlobalTouch(context, spannable, event)) {
                    return true
                }
            }
        }

        // The first non-parent renderer whose bounds contain the point, edges included, gets the
        // event and its result is returned without trying others.
        for (renderer in activeRenderers) {
            if (renderer is LayoutParent) {
                continue
            }
            if (x < renderer.startX
                || x > renderer.endX
                || y < renderer.startY
                || y > renderer.endY
            ) {
                continue
            }
            return renderer.dispatchTouchEvent(event)
        }
        return false
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // If the focused renderer handles the key, true is returned from inside the let; when it
        // declines, or nothing is focused, control falls through to D-pad scrolling.
        if (focusedRenderer?.let { r ->
                if (r.onKeyDown(keyCode, event)) {
                    return true
                }
                null
            } != null) {
            return true
        }
        var handled = true
        // The four D-pad keys scroll the host by scrollStep and count as handled; any other key
        // returns false.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> scrollBy(0, -scrollStep)
            KeyEvent.KEYCODE_DPAD_DOWN -> scrollBy(0, scrollStep)
            KeyEvent.KEYCODE_DPAD_LEFT -> scrollBy(-scrollStep, 0)
            KeyEvent.KEYCODE_DPAD_RIGHT -> scrollBy(scrollStep, 0)
            else -> handled = false
        }
        return handled
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // These events go only to the focused renderer and return false when none is set.
        return focusedRenderer?.onKeyUp(keyCode, event) ?: false
    }

    fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return focusedRenderer?.onKeyLongPress(keyCode, event) ?: false
    }

    fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return focusedRenderer?.onKeyMultiple(keyCode, repeatCount, event) ?: false
    }

    fun setFocusedRenderer(renderer: Renderer): Boolean {
        // Always reports success.
        focusedRenderer = renderer
        return true
    }

    fun getOffsetAt(x: Float, y: Float): Int {
        // Off the main thread, the lookup is run on the main thread instead
        if (!Clock.isMainThread()) {
            return Clock.call { getOffsetAt(x, y) }
        }
        // Walks TextRenderers in child order: an exact row match wins, the first row below y
        // yields the previous row (or that first row if y is above all rows), y past the last row
        // yields the last row, and no TextRenderer at all gives -1. Example: rows at 0, 40 and 80
        // with y 55 resolve through the row at 40.
        val yInt = y.toInt()
        var lastRenderer: TextRenderer? = null
        for (renderer in renderers) {
            if (renderer !is TextRenderer) {
                continue
            }
            if (renderer.positionY == yInt) {
                return renderer.getOffsetAt(x)
            }
            if (renderer.positionY > yInt) {
                return (lastRenderer ?: renderer).getOffsetAt(x)
            }
            lastRenderer = renderer
        }
        return lastRenderer?.getOffsetAt(x) ?: -1
    }

    fun getRendererAt(offset: Int): TextRenderer? {
        // Off the main thread, the lookup is run on the main thread instead
        if (!Clock.isMainThread()) {
            return Clock.call { getRendererAt(offset) }
        }
        val textLength = text.length
        // Walks forwards via findFollowingTextRenderer. An offset equal to the text length
        // matches the renderer with no successor; other offsets need start <= offset < end.
        var renderer: TextRenderer? = this.findTextRenderer()
        while (renderer != null) {
            val next = renderer.findFollowingTextRenderer()
            if (offset == textLength) {
                if (next == null) {
                    return renderer
                }
            } else {
                val from = renderer.start
                val to = renderer.end
                // Ranges are half-open: a renderer covering 10 to 20 does not match offset 20,
                // which belongs to the following renderer.
                if (from <= offset && to > offset) {
                    return renderer
                }
            }
            renderer = next
        }
        return null
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        paddingLeft = left
        paddingTop = top
        paddingRight = right
        paddingBottom = bottom
        // Left and top place the root layout; right and bottom only take effect in performLayout.
        layout.positioner = AbsolutePositioner(context, left, top)
        requestLayout()
    }

    override fun close() {
        // Makes draw and performLayout return early; only the main text's engine binding is
        // cleared.
        closed = true
        if (text is Spannable) {
            setRenderingEngine(text, null)
        }
    }

    /**
     * Replaces the renderers with one a line of the text; measuring wraps the lines anew.
     */
    private fun createRenderers() {
        // Copies the child list first so removing children does not change the list being
        // iterated.
        for (renderer in renderers.toList()) {
            layout.removeChild(renderer)
        }
        for (renderer in TextRendererFactory.createRenderers(context, text)) {
            addRenderer(renderer)
        }
        // requestFocus is called on the first TextRenderer of the new set, if any.
        renderers.firstOrNull { it is TextRenderer }?.requestFocus()
    }

    override fun onTextChanged(text: Spanned, start: Int, before: Int, count: Int) {
        // Renderers are rebuilt before watchers run, so watchers see renderers matching the
        // changed text.
        lineCount = this.text.countLines()
        createRenderers()
        for (watcher in textWatchers) {
            watcher.get()?.onTextChanged(text, start, before, count)
        }
    }

    override fun onSpanAdded(text: Spanned, span: Span, start: Int, end: Int) =
        onSpanChanged(span) { it.onSpanAdded(text, span, start, end) }

    override fun onSpanRemoved(text: Spanned, span: Span, start: Int, end: Int) =
        onSpanChanged(span) { it.onSpanRemoved(text, span, start, end) }

    /**
     * Spans that size or render text make new lines; any other span is only drawn again.
     */
    private fun onSpanChanged(span: Span, notify: (SpanWatcher) -> Unit) {
        // Watchers are notified after any rebuild, and a redraw is requested in every case.
        if (span is MetricSpan || span is RenderSpan) createRenderers()
        for (watcher in spanWatchers) {
            watcher.get()?.let(notify)
        }
        invalidate()
    }

    /**
     * Engines are equal only to themselves; since toString is constant, every engine shares one
     * hash code, which stays consistent with this equals.
     */
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = "$this".hashCode()

    override fun toString(): String = "RenderingEngine"
}
