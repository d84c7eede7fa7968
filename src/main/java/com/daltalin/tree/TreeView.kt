/*
 * A vertical layout of ChildView rows in tree order, each with a nesting depth; a row's subtree is
 * the run of following rows that are deeper than it.
 */
package com.daltalin.tree

import android.widget.LinearLayout
import com.daltalin.app.core.AppContext
import unnamed.Node

/**
 * The rows of a TreeWindow: expanding a row inserts its children's rows one level deeper under it,
 * collapsing removes every deeper row under it.
 */
class TreeView(val appContext: AppContext, private val window: TreeWindow) : LinearLayout(appContext) {

    init {
        orientation = VERTICAL
    }

    fun setRoot(root: Node) {
        removeAllViews()
        // The root's row goes at index 0 at depth 0 and is expanded right away.
        addRow(root, 0, 0).expand()
    }

    fun expand(row: ChildView) {
        // Each child goes right after the previous one, so the children keep window.sort's order
        // under the row.
        var at = indexOfChild(row)
        for (child in window.sort(row.node.children)) {
            addRow(child, row.nesting + 1, ++at)
        }
    }

    fun collapse(row: ChildView) {
        val at = indexOfChild(row) + 1
        // Removal stops at the first row at the same or a shallower depth, so siblings stay.
        while (at < childCount && (getChildAt(at) as ChildView).nesting > row.nesting) {
            removeViewAt(at)
        }
    }

    private fun addRow(node: Node, nesting: Int, at: Int): ChildView {
        val row = ChildView(this, node)
        row.nesting = nesting
        row.setOnClickListener { window.onNodeClick(row) }
        addView(row, at)
        return row
    }
}
