package com.daltalin.tree

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import com.daltalin.app.core.AppContext
import com.qamar.terminal.R
import unnamed.Node
import unnamed.dpToPx

/**
 * A tree row with an expand button, a spacer for indentation and a holder for the node's own view.
 */
class ChildView : NodeView, View.OnClickListener {

  val appContext: AppContext
  private val treeView: TreeView
  private val expandButton: ImageButton
  private val nestingView: Space
  private val nodeViewHolder: FrameLayout

  private var clickListener: View.OnClickListener? = null

  private var expanded = false

  var nesting = 0
    set(nesting) {
      field = dpToPx(appContext, 30).toInt() + nesting
      nestingView.layoutParams = LinearLayout.LayoutParams(dpToPx(appContext, field).toInt(),
        0)
    }

  constructor(treeView: TreeView) : super(treeView.appContext) {
    this.appContext = treeView.appContext
    this.treeView = treeView

    val inflater = appContext.getSystemService(
      Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.childview, this)

    expandButton = findViewById<ImageButton>(R.id.expand_button)
    expandButton.setOnClickListener(this)
    nestingView = findViewById<Space>(R.id.node_nesting)

    nodeViewHolder = findViewById<FrameLayout>(R.id.node_view_holder)

    // Registers through super because this class's setOnClickListener override only stores an
    // outside listener.
    super.setOnClickListener(this)
  }

  constructor(treeView: TreeView, node: Node) : this(treeView) {
    this.node = node
  }

  /**
   * Each call adds the node's view to the holder; leaf nodes make the button INVISIBLE, not GONE,
   * so its space is kept.
   */
  override var node: Node
    get() = super.node
    set(node) {
    super.node = node
    val nodeView = node.asView(appContext)
    nodeViewHolder.addView(nodeView)

    if (!node.hasChildren()) {
      expandButton.visibility = View.INVISIBLE
    }
  }

  /**
   * The outside listener fires only for leaf nodes; every click toggles expansion.
   */
  override fun onClick(v: View) {
    if (!this.node.hasChildren() && this.clickListener != null) {
      this.clickListener!!.onClick(this)
    }

    if(!expanded) {
      expand()
    } else {
      collapse()
    }

  }

  /**
   * Icon and flag are set after the tree view expands, so the next click collapses.
   */
  fun expand() {
    treeView.expand(this)
    expandButton.setImageResource(R.drawable.ic_expand_less_black_48dp)
    expanded = true
  }


  fun collapse() {
    treeView.collapse(this)
    expandButton.setImageResource(R.drawable.ic_expand_more_black_48dp)
    expanded = false
  }

  /**
   * Stores the listener instead of registering it, so the row keeps handling its own clicks; null
   * clears it.
   */
  override fun setOnClickListener(clickListener: View.OnClickListener?) {
    this.clickListener = clickListener
  }

}
