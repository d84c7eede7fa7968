/*
 * Holds what parsing one Java source file yields: its classes, the chosen root class, and a map
 * from each declaration node to the offset of its name.
 */
package unnamed

import com.daltalin.lang.java.index.JavaNode

/**
 * The classes of one source file and where each declaration's name starts in its text.
 */
class JavaParseResult(
    val classes: List<JavaClass>,
    private val rootClass: JavaClass?,
    private val offsets: Map<JavaNode, Int>
) {
    /**
     * The file's public top-level class, else its first one.
     */
    fun rootClass(): JavaClass? = rootClass

    /**
     * A node missing from the map gives offset 0, the start of the text.
     */
    fun offsetOf(node: JavaNode): Int = offsets[node] ?: 0
}
