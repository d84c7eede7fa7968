/*
 * Measures, lays out and draws the children of a root renderer container within a time budget.
 * onMeasure measures the children flagged as needing it, then sizes the container from the
 * children's extents through resolveMeasureSpec. onLayout stacks flow children top to bottom, and
 * onDraw draws the children that overlap the viewport. Layout stops at the first child still
 * needing measure and drawing at the first unplaced child, so a pass cut short leaves the later
 * children unpositioned and undrawn.
 */
package unnamed

import android.graphics.Canvas
import android.view.View.MeasureSpec
import kotlin.math.abs

/**
 * The root [RenderContainer] which measures, positions and draws its child renderers.
 */
class RootLayout(context: LayoutContext) : RenderContainer(context) {

    /**
     * The measured size is set even when child measuring stopped early; a false result marks the
     * pass as incomplete.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int, timeLimit: Long): Boolean {
        val measured = measureChildren(widthMeasureSpec, heightMeasureSpec, timeLimit)
        val measuredWidth = resolveMeasureSpec(
                MeasureSpec.getMode(widthMeasureSpec),
                MeasureSpec.getSize(widthMeasureSpec),
                computeHorizontalExtent())
        val measuredHeight = resolveMeasureSpec(
                MeasureSpec.getMode(heightMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec),
                computeVerticalExtent())

        setMeasuredDimension(measuredWidth, measuredHeight)
        return measured
    }

    private fun measureChildren(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
        timeLimit: Long,
    ): Boolean {
        var remaining = timeLimit
        // If the container's modification count changes during the loop, the pass is reported as
        // incomplete.
        val expectedModCount = getModCount()

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)

        // EXACTLY and AT_MOST widths both become AT_MOST of the same size, so children may be
        // narrower; for example, EXACTLY 320 gives AT_MOST 320.
        val desiredWidthMeasureSpec = if (widthMode != MeasureSpec.UNSPECIFIED) {
            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST)
        } else {
            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED)
        }
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // Any bounded height spec throws, so children always get an UNSPECIFIED height.
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            throw IllegalArgumentException("only UNSPECIFIED is allowed on the height measure spec")
        } else {
            val desiredHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)

            for (child in children) {
                if (child.isNeedsMeasure) {
                    // The budget is checked only before each child, so one call can overrun it;
                    // for example, a limit of 10 and a child taking 15 leaves -5, and measuring
                    // stops at the next child that needs it.
                    if (remaining <= 0) return false

                    val startTime = Clock.now()
                    child.measure(desiredWidthMeasureSpec, desiredHeightMeasureSpec, remaining)
                    val diff = Clock.now() - startTime
                    remaining -= diff
                }
            }
        }

        return expectedModCount == getModCount()
    }

    override fun onLayout() {
        positionChildren()
    }

    /**
     * Stacks flow children vertically until the first child that still needs measuring;
     * other children are laid out on their own.
     */
    private fun positionChildren() {
        // For example, positionY 10 and flow heights 40 then 60 place the second child at 50;
        // non-flow children don't move the offset.
        var offset = positionY

        for (child in children) {
            if (child.isNeedsMeasure) break

            if (child.isFlow) {
                child.layout(positionX, offset, layoutWidth, child.measuredHeight)
                offset += child.layoutHeight
            } else {
                child.layoutAbsolute()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val startX = context.viewportLeft
        val endX = context.viewportLeft + context.viewportWidth
        val startY = context.viewportTop
        val endY = context.viewportTop + context.viewportHeight
        // Becomes true at the first drawn child, so a later hidden child ends the loop and visible
        // children are treated as one contiguous block.
        var drawing = false

        for (child in children) {
            if (!child.isPlaced) break

            val visibleX = startX <= child.startX && endX > child.startX ||
                    child.startX == child.endX && child.endX == endX ||
                    child.startX <= startX && child.endX > startX ||
                    startX == endX && child.endX == endX

            if (visibleX ||
                // if no match on X-axis, test Y-axis
                startY <= child.startY && endY > child.startY ||
                child.startY == child.endY && child.endY == endY ||
                child.startY <= startY && child.endY > startY ||
                startY == endY && child.endY == endY
            ) {
                child.draw(canvas)
                drawing = true
            } else if (drawing) {
                // stop at the first hidden child after the drawn ones
                break
            }
        }
    }

    /**
     * The result is the widest static or relative child, or the span of absolute and fixed
     * children around positionX if that is larger. For example, static widths 100 and 80 plus an
     * absolute child at -20 with width 50 give right 30 and left -20, so the result is max(100,
     * 50) = 100.
     */
    private fun computeHorizontalExtent(): Int {
        var width = 0
        var right = 0
        var left = 0

        for (renderer in children) {
            when (renderer.positioner) {
                is StaticPositioner, is RelativePositioner -> {
                    width = width.coerceAtLeast(renderer.measuredWidth)
                }

                is AbsolutePositioner, is FixedPositioner -> {
                    right = right.coerceAtLeast(renderer.positionX + renderer.measuredWidth - positionX)
                    left = left.coerceAtMost(renderer.positionX - positionX)
                }
            }
        }

        return width.coerceAtLeast(abs(left) + abs(right))
    }

    /**
     * Static and relative heights are summed instead of taking the maximum, which matches their
     * vertical stacking; for example, 40 and 60 give 100.
     */
    private fun computeVerticalExtent(): Int {
        var height = 0
        var bottom = 0
        var top = 0

        for (renderer in children) {
            when (renderer.positioner) {
                is StaticPositioner, is RelativePositioner -> {
                    height += renderer.measuredHeight
                }

                is AbsolutePositioner, is FixedPositioner -> {
                    bottom = bottom.coerceAtLeast(renderer.positionY + renderer.measuredHeight - positionY)
                    top = top.coerceAtMost(renderer.positionY - positionY)
                }
            }
        }

        return height.coerceAtLeast(abs(top) + abs(bottom))
    }
}
