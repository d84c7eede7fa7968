package unnamed

/**
 * Reports 0x0 until a size is given or assigned.
 */
class AbsolutePositioner(context: LayoutContext) : Positioner(context) {
	override var width = 0

	override var height = 0

	constructor(context: LayoutContext, width: Int, height: Int) : this(context) {
		this.width = width
		this.height = height
	}
}
