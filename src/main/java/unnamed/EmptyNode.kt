/*
 * A tree node with no parent, no children and the fixed name "Empty". It cannot be rendered,
 * because asView always throws UnsupportedOperationException.
 */
package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.tree.NodeView

internal class EmptyNode : Node() {
    override fun asView(appContext: AppContext, view: NodeView?): NodeView {
        throw UnsupportedOperationException()
    }

    override val children: List<Node>
        get() = emptyList()

    override fun hasChildren() = false

    override val name: String
        get() = "Empty"

    override val parent: Node?
        get() = null
}
