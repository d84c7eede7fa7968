package unnamed

/**
 * Strings and comments of C-like languages. An unclosed string runs to the end of its line, an
 * unclosed block comment to the end of the text.
 */
object CodePatterns {

    fun singleQuotes(): Pattern2 = toPattern("'(?:\\\\.|[^'\\\\\\n])*'?")

    fun doubleQuotes(): Pattern2 = toPattern("\"(?:\\\\.|[^\"\\\\\\n])*\"?")

    /** A '…' string that doesn't open a '''…''' one. */
    fun singleQuotesOnly(): Pattern2 = toPattern("(?<!')'(?!'')(?:\\\\.|[^'\\\\\\n])*'?")

    fun singleLineComment(): Pattern2 = toPattern("//.*")

    fun multiLineComment(): Pattern2 = toPattern("/\\*(?s:.*?)(?:\\*/|\\z)")
}
