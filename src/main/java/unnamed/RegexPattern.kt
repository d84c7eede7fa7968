/*
 * Adapts a Kotlin Regex to Pattern: find wraps each result in a RegexMatch that reports exclusive
 * group ends and slices group text from the searched text; equality uses pattern source and
 * options.
 */
package unnamed

/** Pattern implementation backed by a Kotlin Regex. */
class RegexPattern(private val regex: Regex) : Pattern() {
    override fun find(text: CharSequence, start: Int): Match? {
        return regex.find(text, start)?.let { RegexMatch(it, text) }
    }

    override fun lookingAt(start: Int, text: CharSequence): Boolean {
        // A fresh Matcher is built per call; lookingAt anchors at start but need not reach the
        // text end.
        return regex.toPattern().matcher(text).apply { region(start, text.length) }.lookingAt()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is RegexPattern) return false
        return regex.pattern == other.regex.pattern && regex.options == other.regex.options
    }

    override fun hashCode(): Int {
        return regex.pattern.hashCode() + regex.options.hashCode()
    }

    override fun toString(): String {
        return "RegexPattern:$regex"
    }

    inner class RegexMatch(private val match: MatchResult, text: CharSequence) : Match(this@RegexPattern, text) {
        override fun start(group: Int) =
            match.groups[group]?.range?.first
                ?: throw IllegalArgumentException("Group $group does not exist")

        /**
         * The inclusive range end plus one gives an exclusive end, e.g. a group covering 2..4 ends
         * at 5.
         */
        override fun end(group: Int) =
            match.groups[group]?.range?.endInclusive?.plus(1)
                ?: throw IllegalArgumentException("Group $group does not exist")

        override fun matchedText(): CharSequence { return group(0)!! }
        override fun group(group: Int): CharSequence? {
            // Group numbers beyond the count throw, while an existing group that did not
            // participate returns null.
            if (match.groups.size <= group)
                throw IllegalArgumentException("Group $group does not exist")
            match.groups[group]?.let { matchGroup ->
                return text.subSequence(matchGroup.range.first, matchGroup.range.endInclusive + 1) }
            return null
        }
    }
}
