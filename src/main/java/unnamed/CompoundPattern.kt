/*
 * Combines several patterns into one that reports the earliest non-empty match found by any of
 * them. find asks every sub-pattern in list order and wraps the winner in a CompoundMatch. That
 * match forwards positions, groups and text to the underlying match, but records the winning
 * sub-pattern as its pattern. CompoundMatcher reads that sub-pattern back after a successful
 * match. Sub-patterns can be appended after construction, and equality and hashing follow the
 * current list.
 */
package unnamed

class CompoundPattern(patterns: Collection<Pattern>) : Pattern() {

    constructor(vararg patterns: Pattern) : this(patterns.asList())

    /**
     * Copies the given collection, so later addPattern calls change only this list and not the
     * caller's collection.
     */
    private val patterns = ArrayList(patterns)

    override fun matcher(text: CharSequence): CompoundMatcher = CompoundMatcher(text)

    fun addPattern(pattern: Pattern) {
        patterns += pattern
    }

    // Picks the earliest non-empty match among all patterns
    override fun find(text: CharSequence, start: Int): Match? {
        var bestMatch : Match? = null
        var bestMatchPattern : Pattern? = null
        var currentBestIndex = -1

        for (ptn in patterns) {
            ptn.find(text, start)?.let {
                val mStart = it.start()
                val mEnd = it.end()

                // Strict less-than keeps the earlier pattern on ties: if A matches 3..6 and B
                // matches 3..9, A wins. A zero-width match such as 3..3 is never chosen, and with
                // no sub-patterns the result is null.
                if (mStart != -1 && (mStart != mEnd) &&
                        (currentBestIndex == -1 || mStart < currentBestIndex)) {
                    bestMatchPattern = ptn
                    currentBestIndex = mStart
                    bestMatch = it
                }
            }
        }

        // The winning sub-pattern goes into the wrapped match so CompoundMatcher can report it.
        return bestMatch?.let { CompoundMatch(it, bestMatchPattern!!, text) }
    }

    override fun lookingAt(start: Int, text: CharSequence): Boolean {
        // No check on match position or length is made here; any sub-pattern answering true is
        // enough.
        return patterns.any { it.lookingAt(start, text) }
    }

    private class CompoundMatch(private val match: Match, pattern: Pattern, text: CharSequence) :
            Match(pattern, text) {

        override fun start(group: Int): Int {
            return match.start(group)
        }

        override fun end(group: Int): Int {
            return match.end(group)
        }

        override fun matchedText(): CharSequence {
            return match.matchedText()
        }

        override fun group(group: Int): CharSequence? {
            return match.group(group)
        }
    }

    inner class CompoundMatcher(text: CharSequence) : Matcher(this@CompoundPattern, text) {

        fun getMatchedPattern() : Pattern {
            // The pattern carried by a CompoundMatch is the winning sub-pattern, so this names
            // which one matched; before any match it throws.
            return match?.pattern ?: throw IllegalStateException("No successful match so far")
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is CompoundPattern) {
            patterns == other.patterns
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return patterns.hashCode()
    }

    override fun toString(): String {
        val stringBuilder = StringBuilder("Compund:[")

        if (patterns.isNotEmpty()) {
            patterns.forEach {
                stringBuilder.append(it)
                stringBuilder.append(", ")
            }
            // Removes the trailing separator, giving [a, b] rather than [a, b, ].
            stringBuilder.delete(stringBuilder.length -2, stringBuilder.length)
        }

        return stringBuilder.append("]").toString()
    }
}
