/*
 * A Window whose content is a ScrollView around a TreeView. init creates treeView, so it must run
 * before setRoot. TreeView calls sort on every expand, which uses the comparator or the nodes'
 * natural order.
 */
package com.daltalin.tree

import android.widget.ScrollView
import com.daltalin.app.ui.Window
import unnamed.Node

/**
 * Shows a tree of nodes: the root's row, expanded, over its children's rows, each level sorted by
 * the comparator (else by name). A click on a leaf row goes to onNodeClick.
 */
open class TreeWindow : Window(), NodeView.OnNodeClickListener {

    private var comparator: Comparator<Node>? = null

    @Transient
    private lateinit var treeView: TreeView

    override fun init() {
        treeView = TreeView(context, this)
        setContent(ScrollView(context).apply { addView(treeView) })
    }

    @Suppress("UNCHECKED_CAST")
    fun setComparator(comparator: Comparator<out Node>) {
        this.comparator = comparator as Comparator<Node>
    }

    fun setRoot(root: Node) {
        treeView.setRoot(root)
    }

    internal fun sort(nodes: Collection<Node>): List<Node> = nodes.sortedWith(comparator ?: naturalOrder())

    /**
     * This does nothing here; subclasses override it.
     */
    override fun onNodeClick(view: NodeView) {}
}
