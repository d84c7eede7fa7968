/*
 * Walks the matches of a Pattern over a text one at a time. find() continues from the last match,
 * tryMatchAt() searches from a given index, and the accessors read the last successful match.
 * setRange limits the search to a window and restarts the walk.
 */
package unnamed

open class Matcher(
    private val pattern: Pattern,
    private val text: CharSequence)
{
    /**
     * These bound the search window; null means the start or the end of the text.
     */
    private var rangeStart: Int? = null
    private var rangeEnd: Int? = null

    /** match is last successful match  */
    protected var match: Match? = null
        private set

    fun find(): Boolean {
        // Resumes at the last match's end; after an empty match one character later, so the same
        // empty match is not found again.
        val start = if (match === null) rangeStart ?: 0 else match!!.end() + if (match!!.start() == match!!.end()) 1 else 0
        // A start past the text's end stops the walk; with text "ab", an empty match at 2 gives
        // start 3, and find returns false.
        if (start > text.length) return false
        return tryMatchAt(start)
    }

    fun tryMatchAt(i: Int): Boolean {
        // The pattern sees the text only up to rangeEnd, so a match lies inside the range.
        if (rangeStart != null && i < rangeStart!!) return false
        if (rangeEnd != null && i >= rangeEnd!!) return false
        val found: Match? = pattern.find(rangeEnd?.let { text.subSequence(0, it) } ?: text, i)
        // A failed search keeps the previous match, so another find() after a failure searches
        // from the same place again.
        if (found != null) {
            match = found
            return true
        }
        return false
    }

    /**
     * These throw IllegalStateException until a find or tryMatchAt succeeds, and again after
     * setRange clears the match.
     */
    fun start(group: Int = 0): Int { return match?.start(group) ?: throw IllegalStateException("No successful match so far") }
    fun end(group: Int = 0): Int { return match?.end(group) ?: throw IllegalStateException("No successful match so far") }
    fun group(group: Int): CharSequence? { return (match ?: throw IllegalStateException("No successful match so far")).group(group) }
    /**
     * Group 0 is the whole match; the !! throws if the Match reports it as null.
     */
    fun matchedText(): CharSequence { return group(0)!! }

    fun setRange(start: Int, end: Int) {
        rangeStart = start
        rangeEnd = end
        // Clearing the match makes the next find() begin at the new range start.
        match = null
    }

    /**
     * Gives an empty string before any successful match.
     */
    override fun toString(): String { return match?.matchedText()?.toString() ?: "" }
}
