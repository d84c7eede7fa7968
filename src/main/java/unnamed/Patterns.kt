/*
 * Provides factory functions that wrap a regex string, a Regex or a lambda into a Pattern.
 */
package unnamed

fun toPattern(source: CharSequence): Pattern {
    // The string is compiled on every call, so a malformed regex throws PatternSyntaxException
    // here.
    return toPattern(source.toString().toRegex())
}

fun toPattern(regex: Regex): Pattern {
    return RegexPattern(regex)
}

/**
 * An exception thrown by the lambda is printed and treated as no match.
 */
fun lambdaToPattern(lambda: (source: CharSequence, start: Int) -> Position?): Pattern {
    return LogicPattern { text, start -> try {
        lambda.invoke(text, start)
    } catch (e: Exception) {
        e.printStackTrace()
        return@LogicPattern null
    } }
}
