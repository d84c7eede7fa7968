/*
 * Stacks its children top to bottom. Measuring walks the children in order under a budget, skips
 * those already measured, then sizes the container from the widest child and the summed heights.
 * Its result tells whether every child was measured with no change to the child list in between.
 * Layout places measured children one below another up to the first unmeasured one, and drawing
 * walks the placed children and draws those that pass the viewport test.
 */
package unnamed

import android.graphics.Canvas
import android.view.View.MeasureSpec
import com.daltalin.text.rendering.Renderer

class VerticalLayout protected constructor(context: LayoutContext) : RenderContainer(context) {

	/**
	 * Returns false when measurement stopped early. The container's own size is still set from
	 * whatever the children report now.
	 */
	override fun onMeasure(widthSpec: Int, heightSpec: Int, budget: Long): Boolean {
		val measuredToEnd = measureChildren(widthSpec, heightSpec, budget)

		val maxChildWidth = getMaxChildWidth()
		val measuredWidth = resolveMeasureSpec(
			MeasureSpec.getMode(widthSpec),
			MeasureSpec.getSize(widthSpec),
			maxChildWidth
		)
		val totalChildHeight = getTotalChildHeight()
		val measuredHeight = resolveMeasureSpec(
			MeasureSpec.getMode(heightSpec),
			MeasureSpec.getSize(heightSpec),
			totalChildHeight
		)
		setMeasuredDimension(measuredWidth, measuredHeight)

		return measuredToEnd
	}

	/**
	 * Each child receives the full remaining budget, which is then reduced by the Clock.now()
	 * difference around that child's measure. Once the budget is at or below zero, the next child
	 * that needs measuring ends the walk with false. A true result also needs modCount unchanged,
	 * so a child added or removed during the walk gives false.
	 */
	private fun measureChildren(widthSpec: Int, heightSpec: Int, budget: Long): Boolean {
		val initialModCount = getModCount()
		var remaining = budget

		val widthSize = MeasureSpec.getSize(widthSpec)
		val widthMode = MeasureSpec.getMode(widthSpec)
		// Bounded modes become AT_MOST of the parent size, so a child may be smaller than the
		// container. UNSPECIFIED is passed through unchanged.
		val childWidthSpec = when (widthMode) {
			MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED)
			else -> MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST)
		}

		val heightSize = MeasureSpec.getSize(heightSpec)
		val heightMode = MeasureSpec.getMode(heightSpec)
		val childHeightSpec = when (heightMode) {
			MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
			else -> MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST)
		}

		val iterator = children.listIterator()
		while (iterator.hasNext()) {
			val renderer = iterator.next()
			if (!renderer.isNeedsMeasure) {
				continue
			}
			if (remaining <= 0) {
				return false
			}

			val startTime = Clock.now()
			renderer.measure(childWidthSpec, childHeightSpec, remaining)
			val elapsed = Clock.now() - startTime
			remaining -= elapsed
		}
		return getModCount() == initialModCount
	}

	override fun onLayout() {
		layoutChildrenVertically()
	}

	/**
	 * Each child gets the container's x and width and its own measured height, and y advances by
	 * its laid-out height. Stopping at the first child that still needs measuring leaves every
	 * later child unplaced.
	 */
	private fun layoutChildrenVertically() {
		var positionY = this.positionY
		for (renderer in children) {
			if (renderer.isNeedsMeasure) {
				break
			}

			renderer.layout(positionX, positionY, layoutWidth, renderer.measuredHeight)
			positionY += renderer.layoutHeight
		}
	}

	override fun onDraw(canvas: Canvas) {
		val viewportLeft = context.left
		val viewportRight = viewportLeft + context.width
		val viewportTop = context.top
		val viewportBottom = viewportTop + context.height

		// Children outside the viewport are skipped until one is drawn. After that, the first
		// child that fails both tests ends the loop.
		var didDraw = false
		for (renderer in children) {
			if (!renderer.isPlaced) {
				break
			}

			val rendererLeft = renderer.startX
			val rendererRight = renderer.endX
			val containsLeft =
				viewportLeft <= rendererLeft && viewportRight > rendererLeft
			val containsRight =
				rendererLeft == rendererRight && rendererRight == viewportRight
			val partiallyContainedLeft =
				rendererLeft <= viewportLeft && rendererRight > viewportLeft
			val partiallyContainedRight =
				viewportLeft == viewportRight && rendererRight == viewportRight
			val partiallyContainedHorizontally =
				containsLeft || containsRight || partiallyContainedLeft ||
				partiallyContainedRight

			// The vertical test runs only when the horizontal one fails, so a child that passes
			// either test is drawn.
			if (!partiallyContainedHorizontally) {
				val rendererTop = renderer.startY
				val rendererBottom = renderer.endY
				val containsTop =
					viewportTop <= rendererTop && viewportBottom > rendererTop
				val containsBottom =
					rendererTop == rendererBottom && rendererBottom == viewportBottom
				val partiallyContainedTop =
					rendererTop <= viewportTop && rendererBottom > viewportTop
				val partiallyContainedBottom =
					viewportTop == viewportBottom && rendererBottom == viewportBottom
				val partiallyContainedVertically =
					containsTop || containsBottom || partiallyContainedTop ||
					partiallyContainedBottom
				if (!partiallyContainedVertically) {
					if (didDraw) {
						break
					}
					continue
				}
			}

			renderer.draw(canvas)
			didDraw = true
		}
	}

	/**
	 * Returns 0 when there are no children. On ties, the first of the widest children is kept.
	 */
	private fun getMaxChildWidth(): Int {
		val iterator = children.iterator()
		var maxRenderer: Renderer? = null
		if (iterator.hasNext()) {
			maxRenderer = iterator.next()
			var maxWidth = maxRenderer.measuredWidth
			while (iterator.hasNext()) {
				val item = iterator.next()
				val width = item.measuredWidth
				if (maxWidth < width) {
					maxRenderer = item
					maxWidth = width
				}
			}
		}
		return maxRenderer?.measuredWidth ?: 0
	}

	/**
	 * Sums the measured height of every child, including children that are not yet measured.
	 */
	private fun getTotalChildHeight(): Int {
		var totalChildHeight = 0
		for (renderer in children) {
			totalChildHeight += renderer.measuredHeight
		}
		return totalChildHeight
	}
}
