package unnamed

/** The block openers and closers of Swift, the same as [IndentPatterns]. */
object SwiftIndentPatterns {
    fun offsetters() = IndentPatterns.offsetters()

    fun deoffsetters() = IndentPatterns.deoffsetters()
}
