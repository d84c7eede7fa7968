/*
 * Supplies Swift's highlighting patterns, mostly reused from the shared C-like ones in
 * CodePatterns. Only the closed block comment is its own regex, and its lazy [\s\S]*? stops at the
 * first closing marker, so two comments on one line stay separate.
 */
package unnamed

/**
 * Swift's strings and comments: those of C-like languages, and a block comment closed by its end.
 */
object SwiftPatterns {
    fun doubleQuotes(): Pattern = CodePatterns.doubleQuotes()

    fun singleQuotes(): Pattern = CodePatterns.singleQuotes()

    /**
     * A block comment from its start, through its end or else the end of the text.
     */
    fun blockComment(): Pattern = CodePatterns.multiLineComment()

    /**
     * A block comment up to its end, over several lines; one left open doesn't match.
     */
    fun closedBlockComment(): Pattern = toPattern("/\\*[\\s\\S]*?\\*/")

    fun lineComment(): Pattern = CodePatterns.singleLineComment()
}
