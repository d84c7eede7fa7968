/*
 * Defines the search contract that every highlighting pattern meets: find from a start index
 * returns a Match or null. matches, lookingAt and a Matcher for walking all matches are built on
 * that contract, and every subclass must define equality.
 */
package unnamed

/**
 * Pattern is a common base for the Regex based implementation and custom implementations.
 *
 * Pattern applied to text which we need to span up. Positions acts similar to java.util.regex.Pattern
 *   - start inclusive, end - exclusive.
 */
abstract class Pattern {
    /**
     * Pattern also have find operation similar to java's Matcher,
     * when pattern matches text, it will return a Match instance with
     * pattern start and end position within text argument, or null.
     */
    abstract fun find(text: CharSequence, start: Int = 0): Match?

    fun matches(text: CharSequence): Boolean {
        val match: Match? = find(text)
        // True only if the first match found from 0 covers the whole text; later matches are not
        // tried.
        return match != null && match.start() == 0 && match.end() == text.length
    }

    /**
     * Open, so a subclass can return its own Matcher; the default one walks matches by calling
     * find on this pattern again and again.
     */
    open fun matcher(text: CharSequence): Matcher {
        return Matcher(this, text)
    }

    /**
     * Takes start first, then text, the reverse of find.
     */
    abstract fun lookingAt(start: Int, text: CharSequence): Boolean
    /**
     * Being abstract here forces every subclass to supply its own equals and hashCode, so patterns
     * are not compared by identity.
     */
    abstract override fun equals(other: Any?): Boolean
    abstract override fun hashCode(): Int
}
