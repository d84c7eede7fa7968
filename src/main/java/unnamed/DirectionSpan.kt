/*
 * Carries one text direction as a flag span. Equality compares only the direction, and the hash
 * derives from the toString text, which embeds that direction.
 */
package unnamed

import com.daltalin.text.span.TextDirection

internal class DirectionSpan : FlagSpan() {
    lateinit var direction: TextDirection

    override fun equals(other: Any?): Boolean {
        return if (other is DirectionSpan) {
            direction == other.direction
        } else false
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return "Text direction($direction)"
    }
}
