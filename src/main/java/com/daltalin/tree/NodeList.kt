/*
 * Wraps an inflated ListView and keeps its rows in nodes, the selected rows in an
 * insertion-ordered set, and earlier parent nodes on a stack. setNode and clearNodes push the
 * outgoing node onto history. popBackNode pops one and marks it, so the following setNode does not
 * push again. Every refresh and selection change notifies the adapter and calls
 * updateSelectionText, which does nothing here and is left to subclasses.
 */
package com.daltalin.tree

import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Window
import com.qamar.terminal.R
import java.util.ArrayDeque
import unnamed.EmptyNode
import unnamed.Node
import unnamed.NodeFilter
import unnamed.NodeListAdapter
import unnamed.childrenOf

/**
 * A list of the children of one node, headed by a ".." entry for its parent. Nodes can be
 * selected; the nodes shown before are kept in a history.
 */
open class NodeList(val window: Window) : FrameLayout(window.context) {

    val appContext: AppContext = window.context

    /** The node whose children are shown, an EmptyNode while the list holds loose nodes. */
    var parentNode: Node = EmptyNode()
        private set

    /** The ".." entry, the parent of parentNode. */
    var backNode: Node? = null
        private set

    /** The nodes shown before the current one, the last on top. */
    val history = ArrayDeque<Node>()

    /** The rows in their order, backNode first when there is one. */
    val nodes = ArrayList<Node>()

    var filter: NodeFilter? = null

    var adapter: NodeListAdapter? = null
        set(value) {
            field = value
            // The adapter is installed on the ListView too; null detaches it.
            listView.adapter = value
        }

    val selectionsView: TextView

    private val listView: ListView
    private val selection = LinkedHashSet<Node>()
    /**
     * popBackNode sets this and the next setNode consumes it.
     */
    private var poppedNode: Node? = null

    init {
        inflate(context, R.layout.nodelist, this)
        listView = findViewById(R.id.node_list)
        selectionsView = findViewById(R.id.node_selections)
    }

    open fun setNode(node: Node) {
        // Going back to a node taken from the history doesn't put the one left on it.
        if (node !== poppedNode && parentNode !is EmptyNode && parentNode != node) {
            history.push(parentNode)
        }
        // This is cleared so that only the setNode right after popBackNode skips the push.
        poppedNode = null
        parentNode = node
        backNode = node.parent
        // The selection is cleared on every setNode, even one that sets the same node again.
        selection.clear()
        refresh()
    }

    /** Takes the node shown before the current one from the history. */
    fun popBackNode(): Node? {
        poppedNode = history.poll()
        return poppedNode
    }

    /** Lists the children of parentNode again. Loose nodes (after clearNodes) are kept. */
    fun refresh() {
        val node = parentNode
        // While the list holds loose nodes, refresh does nothing, so they stay.
        if (node is EmptyNode) return
        nodes.clear()
        backNode?.let { nodes.add(it) }
        // The children, passed through filter (possibly null), are listed in their natural order
        // after the ".." entry.
        nodes.addAll(node.childrenOf(filter).sorted())
        // Selected nodes that are no longer listed are dropped.
        selection.retainAll(nodes.toSet())
        onSelectionChanged()
    }

    /** Empties the list so that loose nodes can be added; the shown node goes on the history. */
    fun clearNodes() {
        // A second clearNodes pushes no EmptyNode.
        if (parentNode !is EmptyNode) history.push(parentNode)
        parentNode = EmptyNode()
        backNode = null
        nodes.clear()
        selection.clear()
        onSelectionChanged()
    }

    fun addNode(node: Node) {
        nodes.add(node)
        // Only the adapter is told; the selection and the selection text are left as they are.
        adapter?.notifyDataSetChanged()
    }

    /**
     * The result is a copy, so callers can change the selection while walking it.
     */
    open fun getSelectedNodes(): Collection<Node> = ArrayList(selection)

    val selectedNodesSize: Int
        get() = selection.size

    val isAllSelected: Boolean
        get() = nodes.all { it == backNode || it in selection }

    fun isSelected(node: Node) = node in selection

    fun selectNode(node: Node) {
        selection.add(node)
        onSelectionChanged()
    }

    fun deselectNode(node: Node) {
        selection.remove(node)
        onSelectionChanged()
    }

    fun selectAll() {
        // selectAll never selects the ".." entry.
        selection.addAll(nodes.filter { it != backNode })
        onSelectionChanged()
    }

    fun clearSelection() {
        selection.clear()
        onSelectionChanged()
    }

    open fun updateSelectionText() {}

    fun setOnNodeClickListener(listener: NodeView.OnNodeClickListener?) {
        // The row's view is passed as a NodeView; the position and id are not used.
        listView.setOnItemClickListener { _, view, _, _ -> listener?.onNodeClick(view as NodeView) }
    }

    fun setOnNodeLongClickListener(listener: NodeView.OnNodeLongClickListener?) {
        listView.setOnItemLongClickListener { _, view, _, _ ->
            listener?.onNodeLongClick(view as NodeView)
            // The long click is consumed only when a listener is set; otherwise it falls through.
            listener != null
        }
    }

    private fun onSelectionChanged() {
        adapter?.notifyDataSetChanged()
        updateSelectionText()
    }
}
