/*
 * SpanBase subtype whose flags are SpanBase's 48 with the low two bits set, giving 51.
 */
package unnamed

abstract class FlaggedSpanBase : SpanBase() {
    final override val flags: Int = super.flags or 3
}
