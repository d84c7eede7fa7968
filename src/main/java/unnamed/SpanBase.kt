/*
 * Sealed span root whose default flags are 48. Both clone and copySpan return super.clone() cast
 * to Span.
 */
package unnamed

import com.daltalin.text.span.Span

sealed class SpanBase : Span(), Cloneable {

    override val flags: Int = 48

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return copySpan()
    }

    @Throws(CloneNotSupportedException::class)
    fun copySpan(): Span {
        return super.clone() as Span
    }
}
