package unnamed

/**
 * A brace opens a level of indentation and its closing brace ends it.
 */
object SwiftIndentPatterns {
    fun offsetters(): List<Pattern2> = listOf(toPattern("\\{"))

    fun deoffsetters(): List<Pattern2> = listOf(toPattern("\\}"))
}
