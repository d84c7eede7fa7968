/*
 * Lays out its children in one row or column, measuring them under a time budget. onMeasure
 * measures each child that still needs it, then sizes itself from all the children's measured
 * sizes. A false result leaves this container flagged for another measure pass. onLayout places
 * measured children one after another from this container's own position, and onDraw draws those
 * that reach the visible area.
 */
package com.daltalin.text.rendering

import android.graphics.Canvas
import android.view.View.MeasureSpec
import unnamed.Clock
import unnamed.LayoutContext
import unnamed.RenderContainer
import unnamed.resolveMeasureSpec

class LinearLayout protected constructor(context: LayoutContext) : RenderContainer(context) {

    private var orientation: Int = HORIZONTAL

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int, time: Long): Boolean {
        // Measure the children first
        val completed = measureChildren(widthMeasureSpec, heightMeasureSpec, time)
        val w = computeContentWidth()
        val width = resolveMeasureSpec(MeasureSpec.getMode(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec), w)
        val h = computeContentHeight()
        val height = resolveMeasureSpec(MeasureSpec.getMode(heightMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), h)
        setMeasuredDimension(width, height)
        return completed
    }

    private fun measureChildren(widthMeasureSpec: Int, heightMeasureSpec: Int, time: Long): Boolean {
        // If getModCount() returns a different value after the children are measured, the pass
        // reports false so that it is repeated.
        val initialModCount = getModCount()

        var time = time

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // An EXACTLY or AT_MOST limit reaches children as AT_MOST of the same size, so EXACTLY 200
        // becomes AT_MOST 200 and a child may stay smaller; UNSPECIFIED passes through unchanged.
        val widthSpec = if (widthMode != MeasureSpec.UNSPECIFIED) MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST) else MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSpec = if (heightMode != MeasureSpec.UNSPECIFIED) MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST) else MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)

        for (child in children) {
            if (!child.isNeedsMeasure) {
                continue
            }

            // The budget is checked before each child that needs measuring, so an overrunning
            // child still finishes: with 10 ms left and a child taking 12, the budget falls to -2
            // and the next such child ends the pass with false.
            if (time <= 0) {
                return false
            }

            val start = Clock.now()
            child.measure(widthSpec, heightSpec, time)
            time -= Clock.now() - start
        }

        return getModCount() == initialModCount
    }

    override fun onLayout() {
        if (orientation == HORIZONTAL) {
            layoutHorizontal()
        } else {
            layoutVertical()
        }
    }

    private fun layoutHorizontal() {
        var x = positionX
        val y = positionY
        val height = layoutHeight
        for (child in children) {
            // Each position depends on the children before it, so the first unmeasured child and
            // all later ones keep their previous placement.
            if (child.isNeedsMeasure) {
                break
            }

            val width = child.measuredWidth
            child.layout(x, y, width, height)
            // Example: at positionX 10 with measured widths 30 and 50, children are placed at x 10
            // and 40.
            x += child.layoutWidth
        }
    }

    private fun layoutVertical() {
        val x = positionX
        var y = positionY
        val width = layoutWidth
        for (child in children) {
            if (child.isNeedsMeasure) {
                break
            }

            val height = child.measuredHeight
            child.layout(x, y, width, height)
            y += child.layoutHeight
        }
    }

    override fun onDraw(canvas: Canvas) {
        val left = left
        val right = right
        val top = top
        val bottom = bottom
        var visible: Boolean
        var drawn = false
        for (child in children) {
            if (!child.isPlaced) {
                break
            }

            val startX = child.startX
            val endX = child.endX
            // A child counts when its horizontal span reaches left..right, for example left 100,
            // right 400, startX 50, endX 120 via startX <= left && endX > left; otherwise the
            // vertical span is tested the same way.
            visible = (left <= startX && right > startX ||
                    startX == endX && endX == right || startX <= left && endX > left ||
                    left == right && endX == right)

            if (!visible) {
                val startY = child.startY
                val endY = child.endY
                visible = (top <= startY && bottom > startY ||
                        startY == endY && endY == bottom || startY <= top && endY > top ||
                        top == bottom && endY == bottom)
            }
            if (visible) {
                child.draw(canvas)
                drawn = true
            } else if (drawn) {
                break
            }
        }
    }

    private fun computeContentWidth(): Int {
        val width: Int
        if (orientation == HORIZONTAL) {
            // Sizes add up along the orientation and take the largest across it: widths 30 and 50
            // give 80 horizontally and 50 vertically, and no children give 0.
            width = children.sumOf { it.measuredWidth }
        } else {
            width = children.maxByOrNull { it.measuredWidth }?.measuredWidth ?: 0
        }
        return width
    }

    private fun computeContentHeight(): Int {
        val height: Int
        if (orientation == HORIZONTAL) {
            height = children.maxByOrNull { it.measuredHeight }?.measuredHeight ?: 0
        } else {
            height = children.sumOf { it.measuredHeight }
        }
        return height
    }

    companion object {
        /**
         * Any orientation value other than this one selects vertical layout and sizing.
         */
        val HORIZONTAL = 0
    }
}
