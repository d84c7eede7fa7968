/*
 * Keeps renderer children in insertion order and mirrors that order in each child's
 * previousSibling/nextSibling links and parent field. Each add, insert or remove follows the same
 * sequence: call the "-ing" hook, edit the list and links, request a new measure, call the "-ed"
 * hook, then bump modCount. Subclasses read modCount to detect child changes made while they
 * iterate.
 */
package unnamed

import com.daltalin.text.rendering.Renderer

abstract class RenderContainer(context: LayoutContext) : LayoutParent(context) {

	open val children = TimedNodeList<Renderer>()

	/**
	 * Counts structural changes to children. It is never reset, so only a difference between two
	 * reads is meaningful.
	 */
	private var modCount = 0

	protected fun getModCount() = modCount

	protected open fun onChildAdding(child: Renderer) {}

	protected open fun onChildAdded(child: Renderer) {}

	protected open fun onChildRemoving(child: Renderer) {}

	protected open fun onChildRemoved(child: Renderer) {}

	fun addChild(renderer: Renderer) {
		onChildAdding(renderer)

		val previousSibling = children.lastOrNull()
		children.add(renderer)
		renderer.parent = this

		previousSibling?.nextSibling = renderer
		renderer.previousSibling = previousSibling
		renderer.nextSibling = null

		requestMeasure()
		onChildAdded(renderer)
		modCount++
	}

	override fun insertChild(renderer: Renderer, after: Renderer) {
		onChildAdding(renderer)

		// Throws when after is not in children. The old successor is read before insertion so it
		// can be relinked to point back at the new renderer.
		val currentNodeAfter = children.findNode(after)!!
		val nextSibling = currentNodeAfter.next()?.value()
		children.insertAfter(renderer, after)
		renderer.parent = this
		renderer.previousSibling = after
		renderer.nextSibling = nextSibling
		after.nextSibling = renderer
		nextSibling?.previousSibling = renderer

		requestMeasure()
		onChildAdded(renderer)
		modCount++
	}

	override fun removeChild(renderer: Renderer) {
		onChildRemoving(renderer)

		// The neighbours are joined around renderer before its own links are cleared; reversing
		// the order would lose them.
		val previousSibling = renderer.previousSibling
		previousSibling?.nextSibling = renderer.nextSibling
		val nextSibling = renderer.nextSibling
		nextSibling?.previousSibling = renderer.previousSibling
		children.remove(renderer)
		renderer.parent = null
		renderer.previousSibling = null
		renderer.nextSibling = null

		requestMeasure()
		onChildRemoved(renderer)
		modCount++
	}
}
