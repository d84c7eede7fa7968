/*
 * Span with flags fixed at 81; findLineBreak ends a line at the next transition of these spans.
 */
package unnamed

import com.daltalin.text.span.Span

abstract class FlaggedSpan : Span() {
    override val flags: Int = 81
}
