/*
 * Holds a position that callers set directly instead of working it out from the layout.
 */
package unnamed

/**
 * Reports 0, 0 until a position is given or assigned.
 */
class AbsolutePositioner(context: LayoutContext) : Positioner(context) {
	override var x = 0

	override var y = 0

	constructor(context: LayoutContext, x: Int, y: Int) : this(context) {
		this.x = x
		this.y = y
	}
}
