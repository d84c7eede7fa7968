/*
 * Supplies one pattern that opens and one that closes an indented block, each as a single-item
 * list.
 */
package unnamed

/** Braces open and close an indented block. */
object IndentPatterns {

    fun offsetters(): List<Pattern> = listOf(toPattern("\\{"))

    fun deoffsetters(): List<Pattern> = listOf(toPattern("\\}"))
}
