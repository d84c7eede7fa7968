/*
 * Holds one alignment value as a flag span. Two such spans are equal when their alignments are
 * equal, and the hash comes from the text form.
 */
package unnamed

import com.daltalin.text.span.Alignment

internal class AlignmentSpan : FlagSpan() {
    lateinit var alignment: Alignment

    override fun equals(other: Any?): Boolean {
        return alignment == (other as? AlignmentSpan)?.alignment
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return "Alignment($alignment)"
    }
}
