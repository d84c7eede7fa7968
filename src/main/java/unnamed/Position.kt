/*
 * Immutable start and end pair with value equality, so equal pairs hash alike and act as one key
 * in hashed collections.
 */
package unnamed

class Position(val start: Int, val end: Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Position) return false
        return this.start == other.start && this.end == other.end
    }

    override fun hashCode(): Int { return 31 * start + end }
    override fun toString(): String { return "Position(start=$start, end=$end)" }
}
