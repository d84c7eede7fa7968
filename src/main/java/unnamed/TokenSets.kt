/*
 * Hands out the editors' string and comment regexes, mostly passing through to CodePatterns.
 */
package unnamed

/**
 * The string and comment tokens of the Java-like editors; the same as [CodePatterns], plus
 * triple-quoted strings.
 */
object TokenSets {

    fun singleQuote() = CodePatterns.singleQuotes()

    fun doubleQuote() = CodePatterns.doubleQuotes()

    /**
     * Lazy and spanning newlines; a triple quote left unclosed runs to the end of input.
     */
    fun tripleQuote(): Pattern = toPattern("\"\"\"(?s:.*?)(?:\"\"\"|\\z)|'''(?s:.*?)(?:'''|\\z)")

    fun lineComment() = CodePatterns.singleLineComment()

    fun blockComment() = CodePatterns.multiLineComment()
}
