/*
 * Keeps a position that is set from outside and hands it back shifted by fixed offsets.
 */
package unnamed

/**
 * x and y throw IllegalStateException until setPosition has run. The offsets are
 * added to the position it sets.
 */
class RelativePositioner protected constructor() : Positioner(null) {
	private var laidOut = false

	private var measuredWidth = 0

	private var measuredHeight = 0

	/**
	 * Both offsets start at 0 and this class never changes them, so x and y equal the position
	 * that was set.
	 */
	private var offsetX = 0

	private var offsetY = 0

	private fun getMeasuredWidth(): Int {
		check(laidOut) { "Not laid out yet" }
		return measuredWidth
	}

	private fun getMeasuredHeight(): Int {
		check(laidOut) { "Not laid out yet" }
		return measuredHeight
	}

	override val x: Int
		get() = getMeasuredWidth() + offsetX

	override val y: Int
		get() = getMeasuredHeight() + offsetY

	/**
	 * Stores x and y in the measured fields the getters read, then marks the positioner laid out;
	 * after setPosition(10, 20), x reads 10 + offsetX.
	 */
	fun setPosition(x: Int, y: Int) {
		measuredWidth = x
		measuredHeight = y
		laidOut = true
	}
}
