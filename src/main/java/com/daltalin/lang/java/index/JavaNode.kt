/*
 * Gives every class and member node its name, its enclosing link and its row in the tree view;
 * subclasses add the detail text.
 */
package com.daltalin.lang.java.index

import android.widget.TextView
import com.daltalin.app.core.AppContext
import com.daltalin.tree.NodeView
import unnamed.JavaClass
import unnamed.Node

/**
 * A declaration of Java code: a class or one of its members. A node made inside a class joins that
 * class's members.
 */
abstract class JavaNode(override val name: String, private val enclosing: JavaNode?) : Node() {

    /**
     * Because this runs in the constructor, creating a node with a class as its enclosing node is
     * all it takes to attach it.
     */
    init {
        (enclosing as? JavaClass)?.addMember(this)
    }

    fun enclosingNode(): JavaNode? = enclosing

    /**
     * The name qualified by the enclosing nodes, e.g. "com.example.Outer.Inner.run".
     */
    open fun fullName(): String = enclosing?.let { it.fullName() + "." + name } ?: name

    /**
     * What a row or a completion shows after the name, e.g. "(int, String) : void" for a method.
     */
    open val detail: String
        get() = ""

    override val parent: Node?
        get() = enclosing

    override val children: Collection<Node>
        get() = emptyList()

    /**
     * False unless a subclass overrides children.
     */
    override fun hasChildren(): Boolean = children.isNotEmpty()

    override fun asView(appContext: AppContext, view: NodeView?): NodeView {
        // A recycled row of this type is reused, and any other view or null gets a new one. The
        // label shows name and detail, e.g. "run(int) : void".
        val row = view as? JavaNodeView ?: JavaNodeView(appContext)
        row.node = this
        row.label.text = name + detail
        return row
    }

    private class JavaNodeView(context: AppContext) : NodeView(context) {
        val label = TextView(context).also { addView(it) }
    }
}
