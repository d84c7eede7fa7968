/*
 * Extends FindBar with a replacement field and two buttons that change the editor's text directly.
 * Each replacement therefore passes through the editor's watcher and undo, just as typing does.
 */
package com.daltalin.editor

import android.content.Context
import android.text.Selection
import android.widget.Button
import android.widget.EditText
import com.qamar.terminal.R

/**
 * The find bar with a replacement: Replace puts it over the text found and finds the next; All
 * replaces every occurrence.
 */
class FindAndReplaceBar(context: Context, window: EditorWindow) : FindBar(context, window, R.layout.findandreplacebar) {

    private val replacement: EditText = findViewById(R.id.replace_text)

    init {
        findViewById<Button>(R.id.replace).setOnClickListener { replace() }
        findViewById<Button>(R.id.replace_all).setOnClickListener { replaceAll() }
    }

    fun replace() {
        val text = window.text
        val start = minOf(Selection.getSelectionStart(text), Selection.getSelectionEnd(text))
        val end = maxOf(Selection.getSelectionStart(text), Selection.getSelectionEnd(text))
        val wanted = query.text.toString()
        // Replaces only when the selection equals the query, ignoring case, so the first press on
        // untouched text just finds. Example: with "Foo" selected and the query "foo", it is
        // replaced; if nothing matching is selected, only findNext runs.
        if (start >= 0 && wanted.isNotEmpty() && text.substring(start, end).equals(wanted, true)) {
            text.replace(start, end, replacement.text.toString())
        }
        findNext()
    }

    fun replaceAll() {
        val text = window.text
        val wanted = query.text.toString()
        if (wanted.isEmpty()) return
        val with = replacement.text.toString()
        var index = text.indexOf(wanted, 0, true)
        while (index >= 0) {
            text.replace(index, index + wanted.length, with)
            // The search resumes after the inserted text, so a replacement that contains the query
            // is not replaced again: replacing "a" with "aa" in "aXa" gives "aaXaa".
            index = text.indexOf(wanted, index + with.length, true)
        }
    }
}
