/*
 * Supplies the regex patterns that Java highlighting uses for keywords and annotations, each built
 * anew by toPattern on every call.
 */
package unnamed

/**
 * The tokens that Java highlighting colours besides quotes and comments.
 */
object JavaTokens {
    /**
     * The word boundaries keep a keyword inside a longer identifier from matching, so int in print
     * is not coloured.
     */
    fun keywords(): Pattern = toPattern(
        "\\b(abstract|assert|boolean|break|byte|case|catch|char|class|const|continue|default|do|double|" +
            "else|enum|extends|final|finally|float|for|goto|if|implements|import|instanceof|int|interface|" +
            "long|native|new|package|private|protected|public|return|short|static|strictfp|super|switch|" +
            "synchronized|this|throw|throws|transient|try|void|volatile|while|true|false|null)\\b")

    fun annotations(): Pattern = toPattern("@[A-Za-z_$][\\w$.]*")
}
