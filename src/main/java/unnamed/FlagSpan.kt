/*
 * Span base whose flags start at zero and stay writable, but subclasses cannot override them.
 */
package unnamed

internal abstract class FlagSpan protected constructor() : SpanBase() {

    final override var flags = 0
}
