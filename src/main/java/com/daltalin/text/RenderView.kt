/*
 * Draws a CharSequence through a RenderingEngine and lets the user scroll, fling, tap and type
 * into it. The view owns the engine and builds a new one whenever text is set or the view is
 * attached again after its engine was closed, copying its flags and padding into each new engine.
 * The engine reads the view's size, scroll and paint through HostAdapter, and it asks for redraws
 * and scrolls through HostAdapter too. Touches go first to a drag handler, then to a gesture
 * detector for taps and flings, then to the engine; key events go straight to the engine. Drags,
 * flings and the engine's scrolls all pass through scrollTo, which clamps them to the content size
 * the engine reports.
 */
package com.daltalin.text

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Scroller

import com.daltalin.text.rendering.RenderingEngine
import com.daltalin.text.rendering.RenderingHost

import kotlin.math.max
import kotlin.math.min

import unnamed.Clock
import unnamed.SelfCaller
import unnamed.getCursorEnd
import unnamed.getCursorStart
import unnamed.setCursor

class RenderView : View {

    /**
     * Passed to every engine this view creates; its getters read the view's state at the moment
     * they are called, so one instance serves all engines.
     */
    private val renderingHost = HostAdapter()

    var text: CharSequence = ""
        set(value) {
            // The field is set first because the lines below read text back through the getter;
            // the old engine is closed before the new one is built over the new text, and the
            // view's current flags and padding are then copied into it.
            field = value
            engine.close()
            engine = RenderingEngine(renderingHost, text)
            engine.isSuspended = lineNumbersEnabled
            engine.isWrapContent = scrollHorizontally
            engine.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
        get

    var textSize: Float
        get() = paint.textSize
        set(value) {
            paint.textSize = value
        }

    var textColor: Int
        get() = paint.color
        set(value) {
            paint.color = value
            postInvalidateOnAnimation()
        }

    /**
     * The same object the engine receives as its textPaint through HostAdapter, so textSize and
     * textColor change that shared paint.
     */
    val paint: TextPaint = TextPaint().apply {
        linkColor = Color.BLUE
    }

    internal var engine: RenderingEngine = RenderingEngine(renderingHost, text)

    /**
     * Passed straight to the engine's isSuspended, both here and on every rebuild in the text
     * setter.
     */
    var lineNumbersEnabled: Boolean = false
        set(value) {
            field = value
            engine.isSuspended = value
        }

    /**
     * Passed to the engine's isWrapContent, both here and on every rebuild in the text setter.
     */
    var scrollHorizontally: Boolean = true
        set(value) {
            field = value
            engine.isWrapContent = value
        }

    /**
     * Negative when the content is narrower than the view: an engine width of 800 and a view width
     * of 1000 give -200, and scrollTo then pins scrollX to 0.
     */
    val maxScrollX: Int
        get() = engine.width - width

    val maxScrollY: Int
        get() = engine.height - height

    private val scroller = Scroller(context)
    private val touchHandler = TouchScrollHandler()
    private val gestureDetector = GestureDetector(context, GestureHandler())

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        // Draws in a software layer rather than through hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Means 30 sp, which setTextSize converts to pixels with the display's metrics.
        setTextSize(30f)
        textColor = Color.BLACK
        isVerticalScrollBarEnabled = true
        isHorizontalScrollBarEnabled = true
        isFocusable = true
        isFocusableInTouchMode = true

        // Runs after engine exists, because the property initializers above run first, so the
        // overridden setPadding can forward the value to the engine.
        val padding = Clock.dpToPx(context, 20).toInt()
        setPadding(padding, padding, padding, padding)
    }

    /**
     * Converts size in the given unit to pixels; the default unit is sp.
     */
    fun setTextSize(size: Float, unit: Int = TypedValue.COMPLEX_UNIT_SP) {
        textSize = TypedValue.applyDimension(unit, size, context.resources.displayMetrics)
    }

    /**
     * Only Editable text makes the view an editor for the input method.
     */
    override fun onCheckIsTextEditor(): Boolean {
        return text is Editable
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        text.let {
            if (it is Editable) {
                // -1 means no cursor, so the cursor is placed at 0 to give the input method a
                // valid start. The end is read afterwards, so it reflects that placement.
                var start = getCursorStart(it)
                if (start == -1) {
                    setCursor(it, 0)
                    start = 0
                }
                val end = getCursorEnd(it)
                outAttrs.initialSelStart = start
                outAttrs.initialSelEnd = end
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                return EditorConnection()
            }
        }
        // Text that is not Editable gets no input connection.
        return null
    }

    override fun onDraw(canvas: Canvas) {
        engine.draw(canvas)
    }

    override fun onDrawForeground(canvas: Canvas?) {
        super.onDrawForeground(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        // With no constraint the view takes the full display size in that direction; otherwise it
        // takes the offered size, so AT_MOST and EXACTLY both give the maximum.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = resources.displayMetrics.widthPixels
        }
        var height = MeasureSpec.getSize(heightMeasureSpec)
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = resources.displayMetrics.heightPixels
        }
        setMeasuredDimension(width, height)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The order is drag scrolling, then taps and flings, then the engine. Returning true keeps
        // the rest of each gesture coming to this view.
        touchHandler.handleTouch(event)
        gestureDetector.onTouchEvent(event)
        engine.dispatchTouch(event)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return engine.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return engine.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return engine.onKeyLongPress(keyCode, event)
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return engine.onKeyMultiple(keyCode, repeatCount, event)
    }

    override fun computeScroll() {
        super.computeScroll()
        if (!scroller.isFinished) {
            // Each frame advances the fling, moves to it through the clamping scrollTo and posts
            // another frame, until the scroller finishes.
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.currX, scroller.currY)
                postInvalidateOnAnimation()
            }
        }
    }

    /**
     * The range, offset and extent methods feed the View's scroll bars: the content size comes
     * from the engine, the position from the scroll and the visible part from the view size.
     */
    override fun computeHorizontalScrollRange(): Int {
        return engine.width
    }

    override fun computeHorizontalScrollOffset(): Int {
        return scrollX
    }

    override fun computeHorizontalScrollExtent(): Int {
        return width
    }

    override fun computeVerticalScrollRange(): Int {
        return engine.height
    }

    override fun computeVerticalScrollOffset(): Int {
        return scrollY
    }

    override fun computeVerticalScrollExtent(): Int {
        return height
    }

    // Keeps the scroll position inside the content bounds
    override fun scrollTo(x: Int, y: Int) {
        // View.scrollBy also lands here, so drags and engine scrolls are clamped as well. For
        // example, with an engine height of 3000 and a view height of 1000, y 2500 becomes
        // min(2500, 2000) = 2000.
        super.scrollTo(
            max(0, min(x, maxScrollX)),
            max(0, min(y, maxScrollY))
        )
    }

    /**
     * Back in a window after onDetachedFromWindow, the text gets a new engine, as a text change
     * gives it, and its blinks start again when it is drawn.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Assigning text to itself runs the setter, which rebuilds the engine only when the
        // detached one was closed.
        if (engine.closed) text = text
    }

    /**
     * Out of its window the text is no longer shown: closing the engine stops its blinks.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        engine.close()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The host reports the view's new width and height, so the engine is asked to lay out
        // again.
        engine.requestLayout()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Updates the engine's padding along with the view's own; the text setter copies these
        // same values into each new engine.
        super.setPadding(left, top, right, bottom)
        engine.setPadding(left, top, right, bottom)
    }

    private inner class HostAdapter : RenderingHost {

        override val context: Context get() {
            return this@RenderView.context
        }

        override val textPaint: TextPaint get() {
            return this@RenderView.paint
        }

        override val viewWidth: Int get() {
            return this@RenderView.width
        }

        override val viewHeight: Int get() {
            return this@RenderView.height
        }

        override val scrollX: Int get() {
            return this@RenderView.scrollX
        }

        override val scrollY: Int get() {
            return this@RenderView.scrollY
        }

        /**
         * Redraws go through postInvalidateOnAnimation, so a call from any thread lands on the
         * next frame.
         */
        override fun invalidate() {
            postInvalidateOnAnimation()
        }

        /**
         * Goes through the view's clamping scrollTo.
         */
        override fun scrollBy(x: Int, y: Int) {
            this@RenderView.scrollBy(x, y)
        }

    }

    private inner class EditorConnection : BaseInputConnection(this, true) {

        /**
         * Returns a fresh empty builder on each call, so nothing written there carries over from
         * one call to the next.
         */
        override fun getEditable(): android.text.Editable {
            return SpannableStringBuilder("")
        }

        // The input method's edits go to the text itself, not to the editable above.
        override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
            engine.insertText(text)
            return true
        }

    }

    private inner class TouchScrollHandler {

        /**
         * -1 marks that no finger is down.
         */
        private var lastX = -1f
        private var lastY = -1f

        fun handleTouch(event: MotionEvent) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The finger takes over from a fling still running.
                    scroller.forceFinished(true)
                    lastX = event.x
                    lastY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    lastX = -1f
                    lastY = -1f
                }
                MotionEvent.ACTION_MOVE -> {
                    // The last position minus the current one: a finger moving from y 500 to 460
                    // gives a diffY of 40 and scrolls the content down by 40. toInt drops
                    // fractions of a pixel on each move, and the raw position is stored as the new
                    // last position.
                    val diffX = lastX - event.x
                    val diffY = lastY - event.y
                    this@RenderView.scrollBy(diffX.toInt(), diffY.toInt())
                    lastX = event.x
                    lastY = event.y
                    awakenScrollBars()
                }
            }
        }

    }

    private inner class GestureHandler : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            // Copied to a local so the smart casts below hold.
            val text = text
            if (text is Spanned) {
                // Adds the scroll position to turn view coordinates into content coordinates for
                // the engine.
                val offset = engine.getOffsetAt(scrollX + event.x, scrollY + event.y)
                // -1 means there is no text offset at that point; the tap is still reported as
                // handled.
                if (offset != -1) {
                    if (text is Editable) {
                        setCursor(text, offset)
                        // The tapped text takes the keys and the input method's text.
                        requestFocus()
                        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this@RenderView, 0)
                    }
                    // Every SelfCaller span covering the tapped offset runs, whether or not the
                    // text is Editable.
                    text.getSpans(offset, offset, SelfCaller::class.java).forEach { call ->
                        call.call()
                    }
                }
                return true
            }
            // Text that is not Spanned leaves the tap unhandled.
            return false
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // The velocities are negated, because a fling's velocity follows the finger while the
            // scroll moves the other way, and they are cut to a third: a velocityY of -3000 gives
            // 1000. The bounds keep the fling between 0 and maxScrollX or maxScrollY.
            scroller.fling(
                scrollX, scrollY,
                -velocityX.toInt() / 3,
                -velocityY.toInt() / 3,
                0,
                maxScrollX,
                0,
                maxScrollY
            )
            // Starts the computeScroll frames that move the view.
            postInvalidateOnAnimation()
            return true
        }

        override fun onDown(e: MotionEvent) = true

    }

    interface OnLineNumberLongClickListener

}
