/*
 * A base row view that carries the node it shows, with the click callback interfaces that NodeList
 * and TreeWindow use.
 */
package com.daltalin.tree

import android.widget.FrameLayout
import com.daltalin.app.core.AppContext
import unnamed.Node

/**
 * A row that shows one node. Subclasses inflate their own content into it.
 */
open class NodeView(appContext: AppContext) : FrameLayout(appContext) {

    /**
     * Reading node before it has been set throws.
     */
    open lateinit var node: Node

    interface OnNodeClickListener {
        fun onNodeClick(view: NodeView)
    }

    interface OnNodeLongClickListener {
        fun onNodeLongClick(view: NodeView)
    }
}
