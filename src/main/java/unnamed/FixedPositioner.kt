package unnamed

/**
 * width and height throw if context is still null.
 */
class FixedPositioner protected constructor() : Positioner(null) {
	private var offsetX = 0

	private var offsetY = 0

	override val width: Int
		get() = context!!.left + offsetX

	override val height: Int
		get() = context!!.top + offsetY
}
