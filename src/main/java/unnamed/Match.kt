package unnamed

/**
 * Match acts similar to MatchResult but relies on implementation of Pattern. Only find() procedure
 * used.
 */
abstract class Match(val pattern: Pattern, val text: CharSequence) {
    /**
     * Group 0 is the whole match; end is exclusive, like Pattern positions.
     */
    abstract fun start(group: Int = 0): Int
    abstract fun end(group: Int = 0): Int
    abstract fun matchedText(): CharSequence
    abstract fun group(group: Int): CharSequence?
}
