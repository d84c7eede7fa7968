/*
 * Defines the file-system node shown in the file tree. Subclasses supply the file and its
 * contents, while this class derives the name, path and extension from the file and provides the
 * FileView. create() builds the file-backed node for a path.
 */
package com.daltalin.filemanager

import com.daltalin.app.core.AppContext
import com.daltalin.tree.NodeView
import java.io.File
import java.io.InputStream
import unnamed.Node

/**
 * A node of the file system, shown by a FileView.
 */
abstract class PathNode : Node() {

    abstract val file: File

    open val path: String
        get() = file.path

    override val name: String
        get() = file.name

    abstract val isDirectory: Boolean

    /** The size in bytes, -1 when unknown (folders). */
    abstract val size: Long

    abstract override val children: Collection<PathNode>

    /** Null when the content can't be read. */
    abstract val inputStream: InputStream?

    val fileExtension: String
        get() = FileManager.extensionOf(name)

    /**
     * By default only folders can be opened.
     */
    open fun isOpenable(): Boolean = isDirectory

    abstract fun isFile(): Boolean

    abstract fun exists(): Boolean

    /** Deletes the node with everything below it. */
    abstract fun delete(): Boolean

    /** Creates an empty file in this folder; null when it can't be created. */
    abstract fun addFile(name: String): PathNode?

    fun hasChild(name: String): Boolean = children.any { it.name == name }

    /**
     * A recycled FileView is pointed at this node instead of a new view being built; any other
     * view is replaced.
     */
    override fun asView(appContext: AppContext, view: NodeView?): NodeView {
        if (view is FileView) {
            view.node = this
            return view
        }
        return FileView(appContext, this)
    }

    companion object {
        fun create(path: String): Node = FileNode(File(path))
    }
}
