package unnamed

import com.daltalin.text.rendering.Renderer

abstract class RenderContainer(context: LayoutContext?) : LayoutParent(context) {

	open val children = TimedNodeList<Renderer>()

	private var modCount = 0

	protected fun getModCount() = modCount

	protected open fun onChildAdding(child: Renderer) {}

	protected open fun onChildAdded(child: Renderer) {}

	protected open fun onChildRemoving(child: Renderer) {}

	protected open fun onChildRemoved(child: Renderer) {}

	/**
	 * The previous sibling is read before add, so it is the old last child.
	 */
	fun addChild(renderer: Renderer) {
		onChildAdding(renderer)

		val previousSibling = children.lastOrNull()
		children.add(renderer)
		renderer.setParent(this)

		previousSibling?.setNextSibling(renderer)
		renderer.setPreviousSibling(previousSibling)
		renderer.setNextSibling(null)

		requestMeasure()
		onChildAdded(renderer)
		// Measuring compares this count to detect children changed during a pass.
		modCount++
	}

	override fun insertChild(renderer: Renderer, after: Renderer) {
		onChildAdding(renderer)

		// after must already be a child or this throws. Its old successor is read before the
		// insert relinks it.
		val currentNodeAfter = children.findNode(after)!!
		val nextSibling = currentNodeAfter.next()?.value()
		children.insertAfter(renderer, after)
		renderer.setParent(this)
		renderer.setPreviousSibling(after)
		renderer.setNextSibling(nextSibling)
		after.setNextSibling(renderer)
		nextSibling?.setPreviousSibling(renderer)

		requestMeasure()
		onChildAdded(renderer)
		modCount++
	}

	override fun removeChild(renderer: Renderer) {
		onChildRemoving(renderer)

		// Neighbours are relinked before the renderer's own links are cleared, which would lose
		// them.
		val previousSibling = renderer.getPreviousSibling()
		previousSibling?.setNextSibling(renderer.getNextSibling())
		val nextSibling = renderer.getNextSibling()
		nextSibling?.setPreviousSibling(renderer.getPreviousSibling())
		children.remove(renderer)
		renderer.setParent(null)
		renderer.setPreviousSibling(null)
		renderer.setNextSibling(null)

		requestMeasure()
		onChildRemoved(renderer)
		modCount++
	}
}
