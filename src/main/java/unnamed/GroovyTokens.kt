/*
 * Gives regexes for Groovy keywords and for each of its string forms, reusing the C-like quote
 * patterns where Groovy's rules agree.
 */
package unnamed

/**
 * Groovy's keywords and string forms. An unclosed multi-line string runs to the end of the text.
 */
object GroovyTokens {
    /**
     * \b on both sides keeps keywords inside longer names, such as "intValue", from matching.
     */
    fun keywords(): Pattern = toPattern(
        "\\b(abstract|as|assert|boolean|break|byte|case|catch|char|class|const|continue|def|default|do|" +
            "double|else|enum|extends|false|final|finally|float|for|goto|if|implements|import|in|instanceof|" +
            "int|interface|long|native|new|null|package|private|protected|public|return|short|static|" +
            "strictfp|super|switch|synchronized|this|throw|throws|trait|transient|true|try|var|void|" +
            "volatile|while)\\b")

    /**
     * Uses the form that skips ''', so a triple-quoted string isn't taken for an empty '' string.
     */
    fun singleQuote(): Pattern = CodePatterns.singleQuotesOnly()

    /**
     * Lazy, so it ends at the first ''' after the opening one.
     */
    fun tripleSingleQuote(): Pattern = toPattern("'''[\\s\\S]*?(?:'''|\\z)")

    fun doubleQuote(): Pattern = CodePatterns.doubleQuotes()

    /**
     * Lazy, so it ends at the first """ after the opening one.
     */
    fun tripleDoubleQuote(): Pattern = toPattern("\"\"\"[\\s\\S]*?(?:\"\"\"|\\z)")

    /**
     * /pattern/ where a value may start (after "=", "(", ",", "~", ":" …), so a division is not one.
     */
    fun slashyString(): Pattern = toPattern("(?<=[=(,~:!&|?{;\\[]\\s{0,20}|\\breturn\\s{1,20})/(?![/*])(?:\\\\.|[^/\\\\\\n])+/")

    /**
     * Runs from $/ to the first /$, or to the end of the text when unclosed.
     */
    fun dollarSlashyString(): Pattern = toPattern("\\$/[\\s\\S]*?(?:/\\$|\\z)")
}
