/*
 * Base of a tree of named nodes. Each node reports its parent and children, renders itself as a
 * NodeView, and sorts by name without regard to case.
 */
package unnamed

import android.graphics.Color
import com.daltalin.app.core.AppContext
import com.daltalin.tree.NodeView

abstract class Node : Comparable<Node> {
    open val iconColor: Int
        get() = Color.BLACK

    abstract fun hasChildren(): Boolean
    abstract val children: Collection<Node>

    abstract val parent: Node?

    abstract val name: String

    /**
     * Nodes that accept children must override this; the default throws
     * UnsupportedOperationException.
     */
    open fun addChild(node: Node) {
        throw UnsupportedOperationException()
    }

    abstract fun asView(appContext: AppContext, view: NodeView? = null): NodeView

    override fun compareTo(other: Node): Int {
        // Compares names ignoring case, so "apple" sorts before "Banana".
        return String.CASE_INSENSITIVE_ORDER.compare(name, other.name)
    }
}
