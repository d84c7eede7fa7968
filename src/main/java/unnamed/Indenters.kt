package unnamed

/** The block openers and closers of the Java-like editors, the same as [IndentPatterns]. */
object Indenters {

    fun offsetters() = IndentPatterns.offsetters()

    fun deoffsetters() = IndentPatterns.deoffsetters()
}
