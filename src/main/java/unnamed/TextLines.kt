/*
 * Index arithmetic over newline characters: finding where lines start and end, counting lines, and
 * checking half-open ranges. Only '\n' counts as a line break.
 */
package unnamed

import java.util.regex.Pattern

private val newlinePattern = Pattern.compile("\n")

fun getNewlinePattern(): Pattern {
	return newlinePattern
}

fun CharSequence.indexAfterLine(line: Int): Int {
	if (line == 0) {
		return 0
	}

	var index = 0
	var linesCounted = 0
	while (index < this.length) {
		if (this[index] == '\n') {
			if (++linesCounted == line) {
				return ++index
			}
		}
		++index
	}

	return -1
}

// Index just past the end of the zero-based line (after its newline), or -1 if the text has fewer lines
fun CharSequence.nextLineStartAfter(line: Int): Int {
	val length = length

	var index = 0
	var i = -1
	while (index != length && this[index] != '\n' || ++i != line) {
		if (index == length) {
			return -1
		}
		++index
	}

	return (++index).coerceAtMost(length)
}

fun CharSequence.countNewlinesBefore(index: Int): Int {
	var count = 0
	for (i in 0 until index) {
		if (this[i] == '\n') {
			count++
		}
	}
	return count
}

/**
 * Starts at 1, so empty text counts as one line and a trailing newline adds an empty last line.
 */
fun CharSequence.countLines(): Int {
	var count = 1
	for (i in 0 until length) {
		if (this[i] == '\n') {
			count++
		}
	}
	return count
}

fun CharSequence.findLineStart(index: Int): Int {
	if (index == 0) {
		return 0
	}

	for (i in index - 1 downTo 0) {
		if (this[i] == '\n') {
			return i + 1
		}
	}

	return 0
}

fun CharSequence.findNextLineStart(index: Int): Int {
	val length = length

	for (i in index until length) {
		if (this[i] == '\n') {
			return (i + 1).coerceAtMost(this.length)
		}
	}

	return this.length
}

fun CharSequence.containsMatch(pattern: unnamed.Pattern) =
	pattern.matcher(this).find()

/**
 * True only when the first match found begins at index 0.
 */
fun CharSequence.startsWithMatch(pattern: unnamed.Pattern): Boolean {
	val matcher = pattern.matcher(this)
	if (!matcher.find()) {
		return false
	}
	return matcher.start() == 0
}

/**
 * start == end is allowed, describing an empty range.
 */
fun checkRange(start: Int, end: Int, text: CharSequence) {
	require(start >= 0) { "start $start is negative" }
	require(end <= text.length) { "end $end exceeds the length ${text.length}" }
	require(start <= end) { "start $start exceeds the end $end" }
}
