package com.daltalin.text.rendering

import android.graphics.Canvas
import android.text.TextPaint
import android.view.KeyEvent
import android.view.MotionEvent
import com.daltalin.text.SpanWatcher
import com.daltalin.text.TextWatcher
import java.util.concurrent.atomic.AtomicInteger
import unnamed.Clock
import unnamed.AbsolutePositioner
import unnamed.LayoutContext
import unnamed.Positioner
import unnamed.LayoutParent
import unnamed.StaticPositioner
import unnamed.RelativePositioner
import unnamed.FixedPositioner

/**
 * Renderer base class. Measure and layout is the same as in View.
 */
abstract class Renderer(val context: LayoutContext) {
    /**
     * Taken from a shared counter in init, so each instance gets its own hash code, starting at 1.
     */
    private var hashId: Int

    private var hashOwner: Renderer

    /**
     * It holds this renderer's x and y. Its type selects layout() for
     * StaticPositioner or RelativePositioner and layoutAbsolute() for AbsolutePositioner or
     * FixedPositioner.
     */
    var positioner: Positioner
    var layoutWidth: Int = 0
        private set
    var layoutHeight: Int = 0
        private set

    /**
     * Returns the previous sibling (if any), returns null otherwise.
     */
    var previousSibling: Renderer? = null
        internal set

    /**
     * Returns the next sibling (if any), returns null otherwise.
     */
    var nextSibling: Renderer? = null
        internal set

    /**
     * Whether the renderer has been placed on a line.
     */
    var isPlaced: Boolean = false
        private set

    /**
     * Starts true so the first call to measure() always runs onMeasure().
     */
    private var needsMeasure = true

    /**
     * Returns true if the renderer need to be measured before it can be
     * layouted and rendered.
     */
    open val isNeedsMeasure: Boolean
        get() = needsMeasure

    /**
     * Returns the measured width of the renderer.
     */
    var measuredWidth: Int = 0
        private set

    /**
     * Returns the measured height of the renderer.
     */
    var measuredHeight: Int = 0
        private set

    /**
     * Stays null until a measure pass completes with its dimensions set.
     */
    private var cachedWidthSpec: Int? = null

    private var cachedHeightSpec: Int? = null

    /**
     * Cleared at the start of each measure pass to detect an onMeasure() that never called
     * setMeasuredDimension().
     */
    private var dimensionsSet: Boolean = false

    var parent: LayoutParent? = null
        set(parent) {
            // Moving to a new parent requires setting null first.
            if (this.parent != null && parent != null) {
                throw IllegalStateException("The renderer already has a parent")
            }

            if (parent != null) {
                // Runs before the field is assigned, so parent still reads the old value inside
                // onAttach().
                onAttach(parent)
            }

            // Watchers are registered only after the new parent is stored, and removed whenever
            // null is set.
            field = parent

            if (parent != null) {
                if (this is TextWatcher) {
                    renderingEngine.addTextWatcher(this)
                }

                if (this is SpanWatcher) {
                    renderingEngine.addSpanWatcher(this)
                }
            } else {
                if (this is TextWatcher) {
                    renderingEngine.removeTextWatcher(this)
                }

                if (this is SpanWatcher) {
                    renderingEngine.removeSpanWatcher(this)
                }
            }
        }


    /**
     * Returns the text paint.
     */
    val textPaint: TextPaint
        get() = context.textPaint

    /**
     * Returns the rendering engine to which the renderer is attached to.
     */
    val renderingEngine: RenderingEngine
        get() = context.renderingEngine

    /**
     * Left edge of the visible area in content pixels: the host's horizontal scroll offset
     *
     * @return the size of the left side margin
     */
    val leftMargin: Int
        get() = context.leftMargin

    /**
     * Top edge of the visible area in content pixels: the host's vertical scroll offset
     *
     * @return the size of the top side margin
     */
    val topMargin: Int
        get() = context.topMargin

    /**
     * Width of the visible area: the host view's width, in pixels.
     *
     * @return width of the content area in pixels
     */
    val contentWidth: Int
        get() = context.contentWidth

    /**
     * Height of the visible area: the host view's height, in pixels.
     *
     * @return height of the content area in pixels
     */
    val contentHeight: Int
        get() = context.contentHeight

    /**
     * Left edge of the visible area in pixels, the same as leftMargin
     *
     * @return left position
     */
    val left: Int
        get() = leftMargin

    /**
     * Right edge of the visible area in pixels
     *
     * @return right position
     */
    val right: Int
        get() = leftMargin + contentWidth

    /**
     * Top edge of the visible area in pixels, the same as topMargin
     *
     * @return top position
     */
    val top: Int
        get() = topMargin

    /**
     * Bottom edge of the visible area in pixels
     *
     * @return bottom position
     */
    val bottom: Int
        get() = topMargin + contentHeight

    val spacing: Int
        get() = context.spacing

    /**
     * This renderer's horizontal position relative to its parent container
     * layout, in pixels.
     *
     * @return x position
     */
    val positionX: Int
        get() = positioner.x

    /**
     * This renderer's vertical position relative to its parent container
     * layout, in pixels.
     *
     * @return y position
     */
    val positionY: Int
        get() = positioner.y

    /**
     * Left renderer position
     *
     * @return left renderer position
     * @see .getEndX
     */
    val startX: Int
        get() = positionX

    /**
     * Right renderer position
     *
     * @return Right renderer position
     * @see .getStartX
     */
    val endX: Int
        get() = positionX + layoutWidth

    /**
     * Top renderer position
     *
     * @return Top renderer position
     * @see .getEndY
     */
    val startY: Int
        get() = positionY

    /**
     * Bottom renderer position
     *
     * @return Bottom renderer position
     * @see .getStartY
     */
    val endY: Int
        get() = positionY + layoutHeight

    val isStatic: Boolean
        get() {
            return positioner is StaticPositioner
        }

    val isRelative: Boolean
        get() {
            return positioner is RelativePositioner
        }

    val isFlow: Boolean
        get() {
            return isStatic || isRelative
        }

    /**
     * Returns true if the renderer is currently visible.
     */
    val isVisible: Boolean
        get() {
            val startX = startX
            val endX = endX
            val left = left
            val right = right
            var visible = (left <= startX && right > startX ||
                    startX == endX && endX == right ||
                    startX <= left && endX > left ||
                    left == right && endX == right)

            if (visible) {
                val startY = startY
                val endY = endY
                val top = top
                val bottom = bottom
                visible = top <= startY && bottom > startY ||
                        startY == endY && endY == bottom ||
                        startY <= top && endY > top ||
                        top == bottom && endY == bottom
            }

            return visible
        }

    protected val widthMeasureSpec: Int?
        get() {
            return cachedWidthSpec
        }

    init {
        positioner = StaticPositioner(context)
        hashId = hashCounter.getAndIncrement()
        hashOwner = this
    }

    protected abstract fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int, time: Long): Boolean

    /**
     * Called when the rendered is attached to a container.
     *
     * @param parent the parent this renderer is being attached to.
     */
    protected open fun onAttach(parent: LayoutParent) {}


    /**
     * Measure the renderer and its children with the given measured spec.
     *
     * @param widthMeasureSpec  horizontal space constraint.
     * @param heightMeasureSpec vertical space constraint.
     */
    fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int, time: Long) {
        // Skips the work only when nothing is pending and both specs equal those of the last
        // completed pass.
        if (!isNeedsMeasure && cachedWidthSpec != null && widthMeasureSpec == cachedWidthSpec && cachedHeightSpec != null && heightMeasureSpec == cachedHeightSpec) {
            return
        }

        // Cleared so that an interrupted pass leaves sizes of 0 rather than stale ones.
        measuredWidth = 0
        measuredHeight = 0
        dimensionsSet = false

        val start = Clock.now()
        val success = onMeasure(widthMeasureSpec, heightMeasureSpec, time)
        val took = Clock.now() - start
        Clock.log(TAG, "Measuring took $took ms")
        val remaining = time - took

        // A missing setMeasuredDimension() is tolerated only when time ran out or onMeasure()
        // failed. The cached specs are then left untouched, so the next call measures again.
        if (!dimensionsSet) {
            if (remaining <= 0 || !success) {
                // Time's up
                return
            }
            throw IllegalStateException("setMeasuredDimension() not called while measuring")
        }

        // A partial measure keeps needsMeasure true, so the matching cached specs do not
        // short-circuit the next call.
        needsMeasure = !success
        cachedWidthSpec = widthMeasureSpec
        cachedHeightSpec = heightMeasureSpec
    }

    /**
     * This should be called to signal that the renderer has finished
     * calculating its size in the [.onMeasure] method.
     *
     * @param width  computed width of the renderer
     * @param height computed height of the renderer
     */
    protected fun setMeasuredDimension(width: Int, height: Int) {
        // Width is stored before height is checked, so a negative height leaves the new width set
        // while dimensionsSet stays false.
        if (width < 0) {
            throw IllegalArgumentException("Width can't be negative")
        }
        measuredWidth = width

        if (height < 0) {
            throw IllegalArgumentException("Height can't be negative")
        }
        measuredHeight = height
        dimensionsSet = true
    }


    /**
     * Layout the renderer and its children with the given dimensions.
     *
     * @param x      horizontal placement.
     * @param y      vertical placement.
     * @param width  width in pixels.
     * @param height height in pixels.
     */
    fun layout(x: Int, y: Int, width: Int, height: Int) {
        // x and y are stored in the positioner. width and height become the layout size, which may
        // differ from the measured size.
        if (positioner is StaticPositioner) {
            (positioner as StaticPositioner).setPosition(x, y)
        } else if (positioner is RelativePositioner) {
            (positioner as RelativePositioner).setPosition(x, y)
        } else {
            throw IllegalStateException("Renderer is not static or relative")
        }

        // onPreLayout() sees the new position but still the previous layout size and isPlaced.
        onPreLayout()

        layoutWidth = width
        layoutHeight = height
        isPlaced = true
        onLayout()

        if (isVisible) {
            // the renderer is still at a visible area, request another layout pass a next loop
            requestLayout()
        }
    }

    /**
     * Takes the size from the last measure and leaves the position held by the positioner
     * unchanged.
     */
    fun layoutAbsolute() {
        if (positioner !is AbsolutePositioner && positioner !is FixedPositioner) {
            throw IllegalStateException("Renderer is not absolute or fixed")
        }

        onPreLayout()

        layoutWidth = measuredWidth
        layoutHeight = measuredHeight
        isPlaced = true
        onLayout()
    }

    /**
     * Called before the renderer lays out its internals.
     */
    protected open fun onPreLayout() {
        // Do nothing by default
    }

    /**
     * After calculating the layout this is called to layout internally
     * between renderer's children.
     */
    protected open fun onLayout() {
        // Do nothing by default
    }

    /**
     * Pass the motion event to the renderer. By default, the event is passed through
     * [.onTouchEvent] and to the renderer's parent for it to be consumed/handled
     * appropriately.
     *
     * @param event Motion event that has occurred
     * @return true if the event was handled, false otherwise
     */
    fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // An event not consumed here bubbles up to the parent; with no parent it is reported as
        // unhandled.
        return onTouchEvent(event) || parent != null && parent!!.dispatchTouchEvent(event)
    }

    /**
     * Called when a touch event is dispatched to this view. This allows listeners to
     * get a chance to respond before the target view.
     *
     * @param event The motion event being dispatched.
     * @return True if the listener has consumed the event, false otherwise.
     */
    protected open fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    fun requestFocus(): Boolean {
        return renderingEngine.setFocusedRenderer(this)
    }

    /**
     * The request climbs to the root, and the root invalidates the context.
     */
    open fun requestLayout() {
        // Let the parent know that something has been updated
        if (parent != null) {
            parent!!.requestLayout()
        } else {
            context.invalidate()
        }
    }

    /**
     * To be used whenever there is a change in a Renderer's appearance so that
     * the differences are updated accordingly.
     */
    open fun requestMeasure() {
        // The flag is set before propagating; the root asks the engine for a new layout.
        needsMeasure = true
        if (parent != null) {
            parent!!.requestMeasure()
        } else {
            renderingEngine.requestLayout()
        }
    }

    open fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    open fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    open fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    open fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return false
    }


    fun removeFromParent() {
        if (parent != null) {
            parent!!.removeChild(this)
        } else {
            throw IllegalStateException("No parent")
        }
    }

    /**
     * Renders the renderer to the given canvas.
     *
     * @param canvas target canvas
     */
    fun draw(canvas: Canvas) {
        // Renderers with zero size or outside the bounds are skipped and are not registered as
        // active.
        if (layoutWidth == 0 || layoutHeight == 0
                || !isVisible
        ) {
            return
        }

        onDraw(canvas)

        renderingEngine.addActiveRenderer(this)
    }

    /**
     * Draws the renderer onto the given canvas.
     *
     * @param canvas destination
     */
    protected abstract fun onDraw(canvas: Canvas)

    /**
     * @see Object.equals
     */
    final override fun equals(obj: Any?): Boolean {
        // Equality is identity, which keeps it consistent with the per-instance hash code.
        return this === obj
    }

    /**
     * @see Object.hashCode
     */
    final override fun hashCode(): Int {
        return nextHashCode()
    }

    private fun nextHashCode(): Int {
        if (hashOwner != this) {
            hashId = hashCounter.getAndIncrement()
            hashOwner = this
        }
        return hashId
    }

    companion object {
        private val TAG = Renderer::class.java.simpleName
        /**
         * Shared by all renderers; getAndIncrement() keeps the ids distinct across threads.
         */
        private var hashCounter = AtomicInteger(1)
    }
}
