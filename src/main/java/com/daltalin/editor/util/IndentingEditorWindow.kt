/*
 * Indents each newline the user types. onTextAdded passes a lone inserted "\n" to indent().
 * indent() takes the line just ended, or the nearest non-blank line above it, and scans that line
 * with one compound matcher over the neutral, opener and closer patterns. It may then step the
 * ended line back, inserts the new indent, and moves a closer that follows the caret onto its own
 * line. init() rebuilds the pattern lists empty and subclasses fill them; the two flags change
 * which line is copied and where openers count.
 */
package com.daltalin.editor.util

import android.net.Uri
import android.text.Editable
import android.text.Selection
import android.text.Spanned
import com.daltalin.editor.EditorWindow
import com.daltalin.editor.UndoManager
import unnamed.CompoundPattern
import unnamed.Pattern
import unnamed.toPattern

/**
 * An editor that indents each new line: like the line before it, one step deeper after an
 * offsetter (such as "{") that the line leaves open. A line that starts with a deoffsetter (such
 * as "}") steps back when it is ended. Offsetters inside neutrals (strings, comments) don't count.
 */
open class IndentingEditorWindow(uri: Uri) : EditorWindow(uri) {

    /** Width of one step in spaces. */
    var indentation = 4

    /** "Tabs" or "Spaces". */
    var indentationType = "Spaces"

    // Subclasses add these in init() again after every restore.
    @Transient
    private lateinit var neutrals: MutableList<Pattern>
    @Transient
    private lateinit var openers: MutableList<Pattern>
    @Transient
    private lateinit var closers: MutableList<Pattern>

    /** A blank line is not skipped when looking for the line to indent like. */
    private var lineSkippingDisabled = false

    /** Offsetters count only at the end of a line, deoffsetters only at its start. */
    private var lineMatching = false

    /**
     * The lists are replaced before super.init(). A subclass must therefore add its patterns after
     * calling super.init(), because anything added earlier is dropped.
     */
    override fun init() {
        neutrals = ArrayList()
        openers = ArrayList()
        closers = ArrayList()
        super.init()
    }

    fun addNeutrals(patterns: List<Pattern>) {
        neutrals.addAll(patterns)
    }

    fun addOffsetters(patterns: List<Pattern>) {
        openers.addAll(patterns)
    }

    fun addDeoffsetters(patterns: List<Pattern>) {
        closers.addAll(patterns)
    }

    /**
     * The string forms compile the regex and wrap it as a Pattern, adding one entry at a time.
     */
    fun addOffsetter(regex: String) = addOffsetter(Regex(regex))

    fun addDeoffsetter(regex: String) = addDeoffsetter(Regex(regex))

    fun addOffsetter(regex: Regex) {
        openers += toPattern(regex)
    }

    fun addDeoffsetter(regex: Regex) {
        closers += toPattern(regex)
    }

    fun disableLineSkipping(disable: Boolean) {
        lineSkippingDisabled = disable
    }

    fun enableLineMatching(enable: Boolean) {
        lineMatching = enable
    }

    /** Called after a new line got its indent [indent], with the caret behind it. */
    protected open fun onIndent(indent: String) {}

    /** The line above the caret's line, or null on the first line. */
    protected fun getLineBeforeCursor(): String? {
        // For example, in "ab\ncd" with the caret at 4, the caret's line starts at 3 and the line
        // above starts at 0, so "ab" is returned without its newline.
        val text = text
        val lineStart = lineStart(text, Selection.getSelectionStart(text))
        if (lineStart == 0) return null
        return text.substring(lineStart(text, lineStart - 1), lineStart - 1)
    }

    override fun onTextAdded(text: Editable, index: Int, addedText: Spanned) {
        super.onTextAdded(text, index, addedText)
        // Only a lone newline counts. Pasted text that contains newlines, and newlines brought
        // back by undo or redo, are left as they are.
        if (addedText.toString() == "\n" && !UndoManager.isUndoText(addedText)) indent(text, index)
    }

    private fun indent(text: Editable, newline: Int) {
        // newline is the index of the inserted "\n"; line is the text before it on the same line,
        // that is, the line just ended.
        var lineStart = lineStart(text, newline)
        var line = text.substring(lineStart, newline)
        val endedLineStart = lineStart
        // With skipping on, blank lines are passed over upward until a line with text or the start
        // of the document, so Enter on an empty line keeps the depth of the code above.
        if (line.isBlank() && !lineSkippingDisabled) {
            while (lineStart > 0 && line.isBlank()) {
                lineStart = lineStart(text, lineStart - 1)
                // A line reached by stepping up always ends in a newline, so indexOf doesn't
                // return -1 here.
                line = text.substring(lineStart, text.indexOf('\n', lineStart))
            }
        }
        var base = leadingSpace(line)

        var open = 0
        var closesFirst = false
        val matcher = CompoundPattern(neutrals + openers + closers).matcher(line)
        // Each match is handled in order. A neutral match is skipped whole, so a "{" inside a
        // string doesn't count. An opener raises open. A closer first cancels an opener on the
        // same line; otherwise it sets closesFirst when only whitespace comes before it. Examples:
        // "if (a) {" gives open 1, "} else {" gives closesFirst and open 1, and "f({})" gives open
        // 0.
        while (matcher.find()) {
            val pattern = matcher.getMatchedPattern()
            if (pattern in neutrals) continue
            if (pattern in openers) {
                // With line matching on, an opener counts only when nothing but whitespace follows
                // it, so "{ a" leaves open at 0.
                if (!lineMatching || line.substring(matcher.end()).isBlank()) open++
            } else if (open > 0) {
                open--
            } else if (line.substring(0, matcher.start()).isBlank()) {
                closesFirst = true
            }
        }

        var caret = newline + 1
        // The ended line starts with a closer and is still as deep as the line above it: it steps
        // back. One already moved back by hand stays.
        if (closesFirst && endedLineStart == lineStart && endedLineStart > 0) {
            // above walks up past blank lines to the nearest line with text. Its indent is the
            // depth that the closer line is compared with.
            var above = lineStart(text, endedLineStart - 1)
            while (above > 0 && text.substring(above, endedLineStart - 1).isBlank()) above = lineStart(text, above - 1)
            if (base.isNotEmpty() && base.length >= leadingSpace(text.substring(above, endedLineStart)).length) {
                // Removes one step: a trailing tab, or else up to indentation trailing spaces and
                // at least one space. With indentation 4, eight spaces become four and two spaces
                // become none; "\t\t" becomes "\t".
                val less = if (base.endsWith("\t")) base.dropLast(1) else base.dropLast(minOf(indentation, base.length - base.trimEnd(' ').length).coerceAtLeast(1))
                text.replace(endedLineStart, endedLineStart + base.length, less)
                // The replacement shortens the text before the new line, so the insertion point
                // moves back by the same amount. base is updated so the new line matches the
                // stepped-back one.
                caret -= base.length - less.length
                base = less
            }
        }

        // The new line copies base and gets one more step when the ended line leaves an opener
        // unclosed.
        val indent = if (open > 0) base + step() else base
        text.insert(caret, indent)
        caret += indent.length

        // Enter between an opener and its closer puts the closer on a line of its own.
        if (open > 0) {
            // rest is the text that followed the caret when Enter was pressed. If its first
            // non-neutral match is a closer with only whitespace before it, the closer moves to a
            // new line at base depth and the caret stays on the indented line, so "{|}" becomes
            // "{", "    |", "}".
            val rest = text.substring(caret, lineEnd(text, caret))
            val closer = CompoundPattern(neutrals + closers).matcher(rest)
            if (rest.isNotBlank() && closer.find() && closer.getMatchedPattern() in closers && rest.substring(0, closer.start()).isBlank()) {
                text.insert(caret, "\n" + base)
                Selection.setSelection(text, caret)
            }
        }
        // This is called last, after any split, with the indent of the caret's line.
        onIndent(indent)
    }

    /**
     * Any indentationType other than "Tabs" gives spaces.
     */
    private fun step() = if (indentationType == "Tabs") "\t" else " ".repeat(indentation)

    /**
     * Only spaces and tabs count as leading space.
     */
    private fun leadingSpace(line: String) = line.substring(0, line.length - line.trimStart(' ', '\t').length)

    /**
     * Offset 0 gives 0, because the search before it finds nothing and returns -1.
     */
    private fun lineStart(text: CharSequence, offset: Int) = text.lastIndexOf('\n', offset - 1) + 1

    /**
     * The end is the next newline at or after offset, or the text's length on the last line.
     */
    private fun lineEnd(text: CharSequence, offset: Int) = text.indexOf('\n', offset).let { if (it < 0) text.length else it }

    companion object {
        private const val serialVersionUID = 0L
    }
}
