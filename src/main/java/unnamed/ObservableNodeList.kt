/*
 * Extends NodeList so list iterators keep working when nodes are removed elsewhere. Each
 * ListenerIterator registers itself by weak reference, and onNodeRemoved notifies every live one
 * so it can shift its index and step off the removed node. Plain iterator() results are not
 * registered.
 */
package unnamed

import com.daltalin.utils.NodeList
import java.lang.ref.WeakReference

open class ObservableNodeList<T>: NodeList<T>() {
    private val listeners = mutableListOf<WeakReference<ListenerIterator>>()
    override fun iterator(): Iterator<T> {
        return NodeIterator()
    }
    override fun listIterator(i: Int): ListIterator<T> {
        return ListenerIterator(i)
    }
    override fun onNodeRemoved(node: Node<T>, pos: Int) {
        val listIt = listeners.iterator()
        while(listIt.hasNext()) {
            val listRef = listIt.next()
            // A cleared reference means the iterator was collected, so its entry is pruned.
            listRef.get()?.onNodeChanged(node, pos) ?: listIt.remove()
        }
    }
    open inner class ListenerIterator(i: Int): NodeIterator(i) {
        init {
            listeners += WeakReference(this)
        }
        open override fun remove() {
            val prev = current ?: throw IllegalStateException("This function should be preceded by a successful call to next() or previous()")
            prev.remove(index)
        }
        // Removals are tracked through onNodeChanged instead
        override fun checkForComodification() {
        }
        fun onNodeChanged(node: Node<T>, pos: Int) {
            // Example: an iterator at index 5 moves to 4 when position 2 is removed.
            if(index>=pos) {
                index--
            }
            if(current === node) {
                current = node.previous
            }
        }
    }
}
