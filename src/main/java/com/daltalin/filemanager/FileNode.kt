/*
 * Implements PathNode over java.io.File, so the tree, thumbnails and searches work on the real
 * file system. Every query goes to the file at the moment it is made and nothing is cached. parent
 * and children are new FileNode objects each time, and equals and hashCode make them
 * interchangeable.
 */
package com.daltalin.filemanager

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import unnamed.Node

/**
 * A PathNode backed by a java.io.File. Two nodes of the same file are equal.
 */
class FileNode(override val file: File) : PathNode(), Serializable {

    /**
     * Gives null at the root of the path.
     */
    override val parent: Node?
        get() = file.parentFile?.let { FileNode(it) }

    /**
     * An unreadable folder or a plain file gives an empty list.
     */
    override val children: List<FileNode>
        get() = file.listFiles()?.map { FileNode(it) } ?: emptyList()

    /**
     * list() tests for content without building nodes.
     */
    override fun hasChildren(): Boolean = !file.list().isNullOrEmpty()

    override val isDirectory: Boolean
        get() = file.isDirectory

    val isReadable: Boolean
        get() = file.canRead()

    /**
     * Folders report -1 instead of a byte count.
     */
    override val size: Long
        get() = if (isDirectory) -1 else file.length()

    override val inputStream: InputStream?
        get() = try {
            // FileInputStream throws FileNotFoundException for a missing file, a folder, or a file
            // that can't be read, and all of these give null.
            FileInputStream(file)
        } catch (e: FileNotFoundException) {
            null
        }

    override fun isFile(): Boolean = file.isFile

    override fun exists(): Boolean = file.exists()

    /**
     * Removes a folder together with its content.
     */
    override fun delete(): Boolean = file.deleteRecursively()

    fun renameTo(dest: File): Boolean = file.renameTo(dest)

    override fun addFile(name: String): PathNode? {
        val child = File(file, name)
        return try {
            // Gives null both when the name is already taken and when creation fails with an
            // IOException.
            if (child.createNewFile()) FileNode(child) else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * java.io.File compares path strings, so "a/../b" and "b" are different nodes.
     */
    override fun equals(other: Any?): Boolean = other is FileNode && other.file == file

    override fun hashCode(): Int = file.hashCode()

    override fun toString(): String = path

    companion object {
        private const val serialVersionUID = 1L
    }
}
