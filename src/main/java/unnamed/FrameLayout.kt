/*
 * Stacks child renderers on one another at the container's own position. Measuring hands each
 * child the parent's specs within a time budget, and the container then takes the largest child
 * width and height. Layout puts every child at positionX and positionY, and drawing follows child
 * order. onMeasure's result tells whether every child that needed measuring got measured.
 */
package unnamed

import android.graphics.Canvas
import com.daltalin.text.rendering.Renderer

open class FrameLayout protected constructor(context: LayoutContext) : RenderContainer(context) {

	/**
	 * Takes the size of the largest child's measured width and height, resolved against the specs.
	 */
	override fun onMeasure(widthSpec: Int, heightSpec: Int, budget: Long): Boolean {
		// Children are measured first, because the sizes below read their new measured sizes.
		val measuredToEnd = measureChildren(widthSpec, heightSpec, budget)

		val maxChildWidth = getMaxChildWidth()
		val measuredWidth = resolveSize(widthSpec, maxChildWidth)
		val maxChildHeight = getMaxChildHeight()
		val measuredHeight = resolveSize(heightSpec, maxChildHeight)
		setMeasuredDimension(measuredWidth, measuredHeight)

		return measuredToEnd
	}

	private fun measureChildren(widthSpec: Int, heightSpec: Int, budget: Long): Boolean {
		// The count is kept to spot children added or removed while measuring.
		val initialModCount = getModCount()
		var remaining = budget

		val iterator = children.listIterator()
		while (iterator.hasNext()) {
			val renderer = iterator.next()
			// Children that need no measuring cost no budget.
			if (!renderer.isNeedsMeasure) {
				continue
			}

			// Same budget rule as the vertical layout: remaining time shrinks by each child's
			// measuring time, and at 0 or less this returns false.
			if (remaining <= 0) {
				return false
			}

			val startTime = Clock.now()
			// Children get the parent's specs unchanged.
			renderer.measure(widthSpec, heightSpec, remaining)
			val elapsed = Clock.now() - startTime
			// E.g. with a budget of 10, a child taking 4 ms leaves 6 and one taking 7 leaves -1,
			// so the next child needing measurement makes this return false.
			remaining -= elapsed
		}
		// Also false when the child list changed during the pass, even with budget left.
		return getModCount() == initialModCount
	}

	/**
	 * Every child sits at the same origin with its own measured size, so children overlap.
	 */
	override fun onLayout() {
		for (renderer in children) {
			renderer.layout(
				positionX,
				positionY,
				renderer.measuredWidth,
				renderer.measuredHeight
			)
		}
	}

	/**
	 * There is no viewport culling. Later children draw over earlier ones.
	 */
	override fun onDraw(canvas: Canvas) {
		for (renderer in children) {
			renderer.draw(canvas)
		}
	}

	/**
	 * Throws IllegalArgumentException before the child list or sibling links change.
	 */
	override fun onChildAdding(child: Renderer) {
		require(child.isStatic || child.isRelative) {
			"Only static or relative renderers can be added to an FrameLayout"
		}
	}

	/**
	 * Uses measured width. Returns 0 with no children.
	 */
	private fun getMaxChildWidth(): Int {
		// E.g. widths 30, 50 and 40 keep the renderer of 50 and give 50.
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
	 * Same search as getMaxChildWidth, over measured heights; 0 with no children.
	 */
	private fun getMaxChildHeight(): Int {
		val iterator = children.iterator()
		var maxRenderer: Renderer? = null
		if (iterator.hasNext()) {
			maxRenderer = iterator.next()
			var maxHeight = maxRenderer.measuredHeight
			while (iterator.hasNext()) {
				val item = iterator.next()
				val height = item.measuredHeight
				if (maxHeight < height) {
					maxRenderer = item
					maxHeight = height
				}
			}
		}
		return maxRenderer?.measuredHeight ?: 0
	}
}
