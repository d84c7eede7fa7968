/*
 * Finds a project root, a directory holding a src subdirectory, by testing the given file and then
 * each parent in turn. findProjectRoot returns null once it passes the top of the tree without a
 * match.
 */
package unnamed

import java.io.File

fun isProjectRoot(file: File): Boolean = hasDirectoryNamed("src", file)

fun hasFileNamed(name: String, parent: File): Boolean =
    File(parent.path, name).isFile

fun hasDirectoryNamed(name: String, parent: File): Boolean =
    File(parent.path, name).isDirectory

fun findProjectRoot(file: File): File? {
    if (isProjectRoot(file))
        return file

    var curDir = file

    // walk up the parents until one holds a src directory
    while(!(curDir.parentFile?.also {
            curDir = it
        }?.let { isProjectRoot(it) } ?: return null));
    return curDir
}
