/*
 * Is the base of the closed set of ways a renderer's x and y are determined, each tied to an
 * optional LayoutContext.
 */
package unnamed

/**
 * context may be null until set; subclasses that read it depend on that.
 */
sealed class Positioner(
	val context: LayoutContext?
) {
	abstract val x: Int

	abstract val y: Int
}
