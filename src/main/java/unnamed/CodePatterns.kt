/*
 * Gives regexes for quoted strings and comments, each built through toPattern on every call.
 */
package unnamed

/**
 * Strings and comments of C-like languages. An unclosed string runs to the end of its line, an
 * unclosed block comment to the end of the text.
 */
object CodePatterns {

    /**
     * A backslash and the character after it count as one unit, so in 'a\'b' the escaped quote
     * doesn't end the string; the closing quote is optional.
     */
    fun singleQuotes(): Pattern = toPattern("'(?:\\\\.|[^'\\\\\\n])*'?")

    fun doubleQuotes(): Pattern = toPattern("\"(?:\\\\.|[^\"\\\\\\n])*\"?")

    /** A '…' string that doesn't open a '''…''' one. */
    fun singleQuotesOnly(): Pattern = toPattern("(?<!')'(?!'')(?:\\\\.|[^'\\\\\\n])*'?")

    fun singleLineComment(): Pattern = toPattern("//.*")

    fun multiLineComment(): Pattern = toPattern("/\\*(?s:.*?)(?:\\*/|\\z)")
}
