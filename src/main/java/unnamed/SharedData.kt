/*
 * Span holding arbitrary values under string keys; putValue replaces an existing key and getValue
 * gives null when the key is absent. Equality is by identity, and every instance has the same
 * constant hash.
 */
package unnamed

import com.daltalin.text.span.SingletonSpan
import com.daltalin.text.span.Span
import java.util.HashMap

class SharedData : Span(), SingletonSpan {

    private val values = HashMap<String, Any>()

    fun putValue(key: String, value: Any) {
        values[key] = value
    }

    fun getValue(key: String): Any? {
        return values[key]
    }

    override fun equals(other: Any?) = this === other

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return "Shared data"
    }
}
