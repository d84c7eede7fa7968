/*
 * Adapts a NodeList to an Android list view. Each position maps to the node at that index, each
 * node builds or reuses its own row view, and the list's back node and selection decide the row's
 * label and background.
 */
package unnamed

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.daltalin.filemanager.FileView
import com.daltalin.tree.NodeList
import com.daltalin.tree.NodeView

/**
 * The rows of a NodeList: each node's own view, ".." for the back entry, selected rows tinted.
 */
class NodeListAdapter(private val nodeList: NodeList) : BaseAdapter() {

    override fun getCount(): Int = nodeList.nodes.size

    override fun getItem(position: Int): Node = nodeList.nodes[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val node = getItem(position)
        // A recycled view is passed on only when it is a NodeView, so the node can reuse it
        // instead of building a new one.
        val view = node.asView(nodeList.appContext, convertView as? NodeView)
        if (node === nodeList.backNode && view is FileView) {
            view.label = ".."
        }
        // The background is set on every call, so a recycled row that was once selected does not
        // keep its tint.
        view.setBackgroundColor(if (nodeList.isSelected(node)) 0x402196F3 else Color.TRANSPARENT)
        return view
    }
}
