/*
 * Shows a tree outline of the Java source held by a JavaEditorWindow. refresh reads the editor
 * text, and parse turns it into a JavaParseResult whose root class becomes the tree root. Clicking
 * a node moves the editor to that node's offset, which it looks up in the same stored parse
 * result. The comparator orders sibling members by kind and then by name.
 */
package com.daltalin.editor.java

import android.widget.Toast
import com.daltalin.app.core.AppContext
import com.daltalin.lang.java.index.JavaMethod
import com.daltalin.lang.java.index.JavaNode
import com.daltalin.lang.java.legacy.index.JavaParser
import com.daltalin.tree.NodeView
import com.daltalin.tree.TreeWindow
import com.daltalin.ui.Action
import com.qamar.terminal.R
import java.io.Serializable
import unnamed.JavaClass
import unnamed.JavaConstructor
import unnamed.JavaField
import unnamed.JavaParseResult
import unnamed.LegacyJavaParser
import unnamed.Node

/**
 * The editor is transient, so it is not serialized with the window.
 */
class JavaHierarchyWindow(@Transient private val editor: JavaEditorWindow) :
    TreeWindow() {

    /**
     * It carries no message; it only signals to refresh that parsing failed.
     */
    class ParseException : Exception() {
        companion object {
            private const val serialVersionUID: Long = 0
        }
    }

    /**
     * Set by parse and read by onNodeClick to map nodes to offsets. It stays null until a parse
     * gets past the legacy parser.
     */
    @Transient
    private var parseResult: JavaParseResult? = null

    override fun init() {
        super.init()

        title = "Hierarchy"
        setRestorable(false)
        // The comparator is set before refresh, so it is already in place when the first tree is
        // built.
        setComparator(JavaNodeComparator())
        refresh()
    }

    fun parse(source: String) {
        // Any Throwable from the legacy parser, errors included, is turned into a ParseException.
        val root = try {
            LegacyJavaParser.parse(
                source.toByteArray(Charsets.UTF_8)
                    .inputStream()
            )
        } catch (e: Throwable) {
            throw ParseException()
        }

        // The result is built from both the legacy tree and the original text, and onNodeClick
        // later asks it for offsets.
        parseResult = JavaParser().parse(root, source)
        // A source without a root class (an empty file) is reported as a ParseException too.
        val rootClass = parseResult!!.rootClass() ?: throw ParseException()
        setRoot(ClassNodeItem(rootClass))
    }

    override fun onNodeClick(view: NodeView) {
        // Nodes that are not JavaNodes are ignored.
        val node = view.node as? JavaNode ?: return

        if (!editor.isOpen) {
            Toast.makeText(context, "The editor has been closed", Toast.LENGTH_LONG)
                .show()
        } else {
            editor.show()
            editor.editorView.goTo(
                parseResult!!.offsetOf(node)
            )
        }
    }

    /**
     * Only ParseException is caught. When the legacy parser fails, the tree and parseResult keep
     * their previous contents.
     */
    fun refresh() {
        try {
            parse(editor.text.toString())
        } catch (e: ParseException) {
            Toast.makeText(
                context, "Make sure the source code is syntactically correct",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    @Action(icon = R.drawable.ic_refresh_black_24dp, title = R.string.ac_refresh)
    private fun Refresh() {
        refresh()
    }

    /**
     * Only the root class is wrapped. Its children are the raw members from classNode, and
     * hasChildren is true exactly when there is at least one member.
     */
    private inner class ClassNodeItem(private val classNode: JavaClass) :
        Node() {

        override val name: String
            get() = classNode.name

        override val parent: Node?
            get() = classNode.enclosingNode()

        override val children: Collection<Node>
            get() = classNode.members()

        override fun hasChildren(): Boolean {
            return children.isNotEmpty()
        }

        override fun asView(appContext: AppContext, view: NodeView?): NodeView {
            return classNode.asView(appContext, view)
        }
    }

    /**
     * Two nodes of the same kind sort by name, ignoring case. Otherwise constructors come first,
     * then fields, then methods, and any other node, such as a nested class, sorts after all
     * three. For example, a constructor versus a method gives -1, and a class versus a field gives
     * 1. Two unrelated kinds outside these three throw IllegalArgumentException.
     */
    class JavaNodeComparator : Serializable, Comparator<JavaNode> {
        override fun compare(lhs: JavaNode, rhs: JavaNode): Int {
            if (lhs.javaClass == rhs.javaClass) {
                return String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name)
            } else if (lhs.javaClass.isInstance(rhs) || rhs.javaClass.isInstance(lhs)) {
                return String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name)
            } else if (lhs is JavaConstructor) {
                return -1
            } else if (rhs is JavaConstructor) {
                return 1
            } else if (lhs is JavaField) {
                return -1
            } else if (rhs is JavaField) {
                return 1
            } else if (lhs is JavaMethod) {
                return -1
            } else if (rhs is JavaMethod) {
                return 1
            } else {
                throw IllegalArgumentException(
                    "Got " + lhs.javaClass.simpleName + " and " +
                            rhs.javaClass.simpleName
                )
            }
        }

        companion object {
            private const val serialVersionUID: Long = 0
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0
    }

}
