/*
 * Presents a range of a CharSequence as a java.text attributed character iterator. Its only
 * attribute is run direction, taken from the first DirectionSpan in the range. The whole range
 * counts as one run, so every run start and limit query returns the range bounds. It is also a
 * span, which lets obtainIterator keep a single instance on a Spannable. The index starts at -1,
 * so current() returns DONE until first, last, next or setIndex positions it.
 */
package unnamed

import com.daltalin.text.Spanned
import com.daltalin.text.span.SingletonSpan
import com.daltalin.text.span.Span
import com.daltalin.text.span.TextDirection
import java.awt.font.TextAttribute
import java.text.AttributedCharacterIterator
import java.text.CharacterIterator

class TextRunIterator(private val begin: Int, private val end: Int, private val text: CharSequence) : Span(), SingletonSpan, AttributedCharacterIterator {

    private var index = -1
    private val attributes = hashSetOf<AttributedCharacterIterator.Attribute>(TextAttribute.RUN_DIRECTION)

    constructor(text: CharSequence) : this(0, -1, text)

    // An end of -1 means the iterator runs to the end of the text
    private fun resolveEndIndex() = if (end == -1) {
        text.length
    } else {
        end
    }

    override fun clone(): Any {
        // The clone stores the resolved end, so its range stays fixed even if the text later
        // grows, unlike an iterator built with -1.
        return TextRunIterator(begin, resolveEndIndex(), text)
    }

    override fun current(): Char {
        // Readable positions run from begin to end - 1; the end index itself yields DONE.
        return if (beginIndex <= index && endIndex > index) {
            text[index]
        } else {
            CharacterIterator.DONE
        }
    }

    override fun getBeginIndex(): Int {
        return begin
    }

    override fun getEndIndex(): Int {
        return resolveEndIndex()
    }

    override fun getIndex(): Int {
        return index
    }

    override fun setIndex(index: Int): Char {
        // Unlike current(), this accepts the end index itself, which then reads as DONE. For
        // "abc", setIndex(3) returns DONE and setIndex(4) throws.
        if (beginIndex <= index && endIndex >= index) {
            this.index = index
        } else {
            throw IllegalArgumentException("$index not in the range $beginIndex..$endIndex")
        }

        return current()
    }

    override fun next(): Char {
        // Stepping past the last character pins the index at end. For "abc", next() from 2 moves
        // to 3 and returns DONE, and further calls stay at 3.
        if ((++index) >= endIndex) {
            index = endIndex
            return CharacterIterator.DONE
        }

        return current()
    }

    override fun previous(): Char {
        if (index > beginIndex) {
            index--
            return current()
        }

        // At or before begin the index is set to begin and DONE is returned, so repeated calls
        // stay at begin.
        index = beginIndex
        return CharacterIterator.DONE
    }

    override fun first(): Char {
        index = beginIndex
        return current()
    }

    override fun last(): Char {
        // An empty range puts the index at end, where current() gives DONE.
        index = if (beginIndex < endIndex) {
            endIndex - 1
        } else {
            endIndex
        }

        return current()
    }


    override fun getAllAttributeKeys(): MutableSet<AttributedCharacterIterator.Attribute> {
        return attributes
    }

    override fun getAttribute(attribute: AttributedCharacterIterator.Attribute): Any? {
        // One direction is reported for the whole range, from the first DirectionSpan between
        // begin and end. Non-Spanned text, or a range with no such span, gives null.
        return if (attribute == TextAttribute.RUN_DIRECTION) {
            (text as? Spanned)?.getFirstSpan(begin, resolveEndIndex(), DirectionSpan::class.java)?.direction?.let {
                when (it) {
                    TextDirection.DIRECTION_LEFT_TO_RIGHT -> TextAttribute.RUN_DIRECTION_LTR
                    TextDirection.DIRECTION_RIGHT_TO_LEFT -> TextAttribute.RUN_DIRECTION_RTL
                }
            }
        } else {
            null
        }
    }

    override fun getAttributes(): MutableMap<AttributedCharacterIterator.Attribute, Any> {
        // Attributes whose value is null are left out, so the map is empty when no direction span
        // applies.
        return allAttributeKeys.mapNotNull { attribute ->
            getAttribute(attribute)?.let {
                Pair(attribute, it)
            }
        }.toMap(HashMap())
    }

    override fun getRunStart(): Int {
        // Runs are never split by attribute changes; the entire range is one run for every query
        // form below.
        return beginIndex
    }

    override fun getRunStart(attribute: AttributedCharacterIterator.Attribute?): Int {
        return beginIndex
    }

    override fun getRunStart(set: MutableSet<out AttributedCharacterIterator.Attribute>?): Int {
        return beginIndex
    }

    override fun getRunLimit(): Int {
        return endIndex
    }

    override fun getRunLimit(attribute: AttributedCharacterIterator.Attribute?): Int {
        return endIndex
    }

    override fun getRunLimit(set: MutableSet<out AttributedCharacterIterator.Attribute>?): Int {
        return endIndex
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return this::class.java.simpleName
    }
}
