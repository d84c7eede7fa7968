package unnamed

import com.daltalin.text.Spanned
import com.daltalin.text.rendering.Renderer
import com.daltalin.text.span.RenderSpan
import java.util.LinkedList

object TextRendererFactory {

	/**
	 * Produces one renderer per plain-text line and one per RenderSpan range, in text order.
	 */
	fun createRenderers(context: LayoutContext, text: CharSequence): List<Renderer> {
		val renderers = LinkedList<Renderer>()

		fun parsePlainText(start: Int, end: Int) {
			checkRange(start, end, text)

			var lineStartIndex = start
			var lineEndIndex = text.findNextLineStart(lineStartIndex)
			// An empty range, or one inside a single line, becomes one renderer covering the whole
			// range.
			if (
				lineStartIndex == end || // The range is empty
				lineEndIndex > end // The range ends within the first line
			) {
				val renderer = TextRenderer(context, text, lineStartIndex, end)
				renderers.add(renderer)
				return
			}

			var nextLineEndIndex: Int
			while (true) {
				// The first and all intermediate lines
				val renderer = TextRenderer(context, text, lineStartIndex, lineEndIndex)
				renderers.add(renderer)
				nextLineEndIndex = text.findNextLineStart(lineEndIndex)
				if (lineEndIndex == end || nextLineEndIndex > end) { // The range ends here or the next line ends past it
					if (lineEndIndex < end) renderers.add(TextRenderer(context, text, lineEndIndex, end)) // the last partial line
					break
				}

				lineStartIndex = lineEndIndex
				lineEndIndex = nextLineEndIndex
			}

			// A trailing newline gets an empty last line of its own: "a\n" yields [0,2) and [2,2).
			if (
				text.findLineStart(nextLineEndIndex) == lineEndIndex &&
				lineEndIndex == nextLineEndIndex &&
				nextLineEndIndex == text.length
			) { // The last empty line
				val emptyLineRenderer = TextRenderer(
					context, text, lineEndIndex, end
				)
				renderers.add(emptyLineRenderer)
			}
		}

		fun parseSpan(start: Int, end: Int, span: RenderSpan) {
			// The cast throws ClassCastException if text is not Spanned.
			val renderer = span.render(context, text as Spanned, start, end)
			renderers.add(renderer)
		}

		traverseSpans(text, RenderSpan::class.java) { start, end, span ->
			if (span == null) {
				parsePlainText(start, end)
			} else {
				parseSpan(start, end, span)
			}
		}

		return renderers
	}
}
