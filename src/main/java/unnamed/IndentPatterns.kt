package unnamed

/** Braces open and close an indented block. */
object IndentPatterns {

    fun offsetters(): List<Pattern2> = listOf(toPattern("\\{"))

    fun deoffsetters(): List<Pattern2> = listOf(toPattern("\\}"))
}
