/*
 * Turns a function that tests a single position into a pattern: the function gets the text and an
 * index and returns a matched range or null. find scans indices from start upward and wraps the
 * first range returned in a LogicMatch. A LogicMatch exposes only group 0 and throws for any
 * higher group.
 */
package unnamed

class LogicPattern(private val matcherFunction: (CharSequence, Int) -> Position?) : Pattern() {

    override fun find(text: CharSequence, start: Int): Match? {
        // One function call is made per index, and a start at or past the end of the text returns
        // null without calling the function.
        for (i in start until text.length) {
            matcherFunction(text, i)?.let {
                // The returned range is used as given, so it need not begin at i.
                return LogicMatch(it.start, it.end, text)
            }
        }
        return null
    }

    override fun lookingAt(start: Int, text: CharSequence): Boolean {
        return matcherFunction(text, start) != null
    }

    inner class LogicMatch(private val start: Int, private val end: Int, text: CharSequence) :
            Match(this@LogicPattern, text) {

        override fun start(group: Int): Int {
            if (group > 0) {
                throw IllegalArgumentException("Patterns made from lambdas does'nt support groups")
            }

            return start
        }

        override fun end(group: Int): Int {
            if (group > 0) {
                throw IllegalArgumentException("Patterns made from lambdas does'nt support groups")
            }

            return end
        }

        override fun matchedText(): CharSequence {
            return group(0)
        }

        override fun group(group: Int): CharSequence {
            if (group > 0) {
                throw IllegalArgumentException("Patterns made from lambdas does'nt support groups")
            }

            return text.subSequence(start, end)
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is LogicPattern) {
            // Lambdas compare by reference, so only patterns built from the same function instance
            // are equal.
            matcherFunction == other.matcherFunction
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return matcherFunction.hashCode()
    }

    override fun toString(): String {
        return "LogicPattern:" + matcherFunction
    }
}
