/*
 * Places its renderer at a fixed offset from the layout context's left and top.
 */
package unnamed

/**
 * x and y throw if context is still null.
 */
class FixedPositioner protected constructor() : Positioner(null) {
	private var offsetX = 0

	private var offsetY = 0

	/**
	 * E.g. left 100 and offsetX 8 give x 108.
	 */
	override val x: Int
		get() = context!!.left + offsetX

	override val y: Int
		get() = context!!.top + offsetY
}
