package unnamed

/**
 * Swift's strings and comments: those of C-like languages, and a block comment closed by its end.
 */
object SwiftPatterns {
    fun doubleQuotes(): Pattern2 = CodePatterns.doubleQuotes()

    fun singleQuotes(): Pattern2 = CodePatterns.singleQuotes()

    /**
     * A block comment from its start, through its end or else the end of the text.
     */
    fun blockCommentStart(): Pattern2 = CodePatterns.multiLineComment()

    /**
     * A block comment up to its end, over several lines.
     */
    fun blockCommentEnd(): Pattern2 = toPattern("/\\*[\\s\\S]*?\\*/")

    fun lineCommentStart(): Pattern2 = CodePatterns.singleLineComment()
}
