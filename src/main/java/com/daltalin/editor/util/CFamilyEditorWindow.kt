package com.daltalin.editor.util

import android.net.Uri
import android.text.Selection
import com.daltalin.editor.code.CodeEditorWindow
import unnamed.Pattern

abstract class CFamilyEditorWindow(uri: Uri) : CodeEditorWindow(uri) {

    protected abstract val quotes: List<Pattern>

    protected abstract val comments: List<Pattern>

    protected abstract val offsetters: List<Pattern>

    protected abstract val deoffsetters: List<Pattern>

    /**
     * {@inheritDoc}
     */
    override fun init() {
        super.init()

        // Quote and comment patterns are registered together as one neutral list, quotes first.
        addNeutrals(quotes + comments)
        addOffsetters(offsetters)
        addDeoffsetters(deoffsetters)
    }

    /**
     * {@inheritDoc}
     */
    protected override fun onIndent(indent: String) {
        val text = text
        var caret = Selection.getSelectionStart(text)
        // With no line before the cursor, the empty string matches neither regex below, so nothing
        // is inserted.
        val line = getLineBeforeCursor() ?: ""
        if (line.matches("\\s*/\\*.*".toRegex())) {
            val after = text.subSequence(caret, text.length).toString()
            val blockEnd = java.util.regex.Pattern.compile("^\\s*\\*/ *$", java.util.regex.Pattern.MULTILINE)
            val endMatcher = blockEnd.matcher(after)
            var atEnd = -1
            if (endMatcher.find()) {
                atEnd = endMatcher.start()
            }
            val blockStart = java.util.regex.Pattern.compile("^\\s*/\\*.*$", java.util.regex.Pattern.MULTILINE)
            val startMatcher = blockStart.matcher(after)
            var atStart = -1
            if (startMatcher.find()) {
                atStart = startMatcher.start()
            }
            // A closing "*/" follows before any new "/*": the cursor is already inside a block comment
            if (atEnd != -1 && (atStart == -1 || atStart >= atEnd)) {
                editorView.insertText(" * ")
            } else {
                editorView.insertText(" * \n$indent */")
                caret += 3
                Selection.setSelection(text, caret)
            }
        } else if (line.matches("\\s*\\*(?!/).*".toRegex())) {
            editorView.insertText(" * ")
        }
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
