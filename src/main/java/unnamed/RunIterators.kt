/*
 * Reuses the TextRunIterator already attached to spanned text. Otherwise it creates one and
 * attaches it to Spannable text, so later calls return that same instance.
 */
package unnamed

import com.daltalin.text.Spannable
import com.daltalin.text.Spanned

fun CharSequence.obtainIterator() : TextRunIterator {
    var iterator : TextRunIterator? = null
    if (this is Spanned) {
        iterator = getFirstSpanOfType(TextRunIterator::class.java)
    }

    if (iterator == null) {
        iterator = TextRunIterator(this)
        if (this is Spannable) {
            setSpan(iterator)
        }
    }

    return iterator
}
