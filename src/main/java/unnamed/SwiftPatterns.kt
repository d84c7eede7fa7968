package unnamed

object SwiftPatterns {
    fun doubleQuotes(): Pattern2 = toPattern("\"(?:\\\\.|[^\"\\\\\\n])*\"")

    fun singleQuotes(): Pattern2 = toPattern("'(?:\\\\.|[^'\\\\\\n])*'")

    /**
     * A block comment from its start, through its end or else the end of the text.
     */
    fun blockCommentStart(): Pattern2 = toPattern("/\\*[\\s\\S]*?(?:\\*/|\\z)")

    /**
     * A block comment up to its end, over several lines.
     */
    fun blockCommentEnd(): Pattern2 = toPattern("/\\*[\\s\\S]*?\\*/")

    fun lineCommentStart(): Pattern2 = toPattern("//[^\\n]*")
}
