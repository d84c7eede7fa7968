/*
 * Searches the editor's text for the query, ignoring case, starting from the selection. When
 * nothing lies beyond the selection, the search wraps to the other end. Both directions end in
 * select(), which either reports a miss or selects the match and scrolls to it. FindAndReplaceBar
 * reuses query and findNext.
 */
package com.daltalin.editor

import android.content.Context
import android.text.Selection
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.qamar.terminal.R
import unnamed.Clock

/**
 * The bar under an editor that finds text in it, ignoring case, from the caret on and then
 * around from the other end. The text found is selected.
 */
open class FindBar(context: Context, protected val window: EditorWindow, layout: Int = R.layout.findbar) : FrameLayout(context) {

    protected val query: EditText

    init {
        LayoutInflater.from(context).inflate(layout, this)
        query = findViewById(R.id.find_text)
        // The handler returns findNext's result for the search action, so the action counts as
        // handled only when something was found.
        query.setOnEditorActionListener { _, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_SEARCH && findNext()
        }
        findViewById<Button>(R.id.find_next).setOnClickListener { findNext() }
        findViewById<Button>(R.id.find_previous).setOnClickListener { findPrevious() }
        findViewById<Button>(R.id.bar_close).setOnClickListener { window.hideBottom() }
    }

    fun findNext(): Boolean {
        val text = window.text
        val wanted = query.text.toString()
        // With no selection the end is -1, so the search starts at 0. Starting at the selection
        // end skips the match that is already selected.
        val from = maxOf(Selection.getSelectionEnd(text), 0)
        var index = text.indexOf(wanted, from, true)
        if (index < 0) index = text.indexOf(wanted, 0, true)
        return select(index, wanted)
    }

    fun findPrevious(): Boolean {
        val text = window.text
        val wanted = query.text.toString()
        // Looks for a match that starts before the selection; if there is none, it wraps and
        // searches back from the end.
        val before = Selection.getSelectionStart(text) - 1
        var index = if (before < 0) -1 else text.lastIndexOf(wanted, before, true)
        if (index < 0) index = text.lastIndexOf(wanted, text.length, true)
        return select(index, wanted)
    }

    private fun select(index: Int, wanted: String): Boolean {
        // An empty query always reports a miss, even though indexOf finds it at any offset.
        if (wanted.isEmpty() || index < 0) {
            Clock.toast(context, "Not found")
            return false
        }
        Selection.setSelection(window.text, index, index + wanted.length)
        window.editorView.editor.bringPointIntoView(index)
        return true
    }
}
