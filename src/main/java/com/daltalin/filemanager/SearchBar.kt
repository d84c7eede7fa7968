/*
 * Puts a regex field and a search button at the bottom of a FileWindow. Both the keyboard's search
 * action and the button run search(), which checks the pattern before handing the text to the
 * window.
 */
package com.daltalin.filemanager

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import com.daltalin.app.core.AppContext
import com.qamar.terminal.R
import java.util.regex.PatternSyntaxException
import unnamed.Clock

/**
 * The bottom bar of a FileWindow that takes a regular expression and starts the search.
 */
class SearchBar(context: AppContext, private val window: FileWindow) : LinearLayout(context) {

    private val regexView: EditText

    init {
        inflate(context, R.layout.searchbar, this)
        regexView = findViewById(R.id.search_text)
        regexView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            // Returns true only for the search action, so other IME actions keep their default
            // handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        findViewById<View>(R.id.search_button).setOnClickListener { search() }
    }

    private fun search() {
        val regex = regexView.text.toString()
        // An empty field does nothing.
        if (regex.isEmpty()) return
        try {
            // The regex is compiled only to check it; the window receives the string, not the
            // Regex.
            Regex(regex)
        } catch (e: PatternSyntaxException) {
            Clock.toast(context, "Invalid regular expression")
            return
        }
        window.search(regex)
    }
}
