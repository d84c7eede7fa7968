/*
 * Turns the typed number n into the offset just after the (n-1)th newline and moves the caret
 * there. The bar closes on success.
 */
package com.daltalin.editor

import android.content.Context
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.qamar.terminal.R
import unnamed.Clock

/**
 * The bar under an editor that moves the caret to the start of a line, counted from 1.
 */
class JumpBar(context: Context, private val window: EditorWindow) : FrameLayout(context) {

    private val lineNumber: EditText

    init {
        LayoutInflater.from(context).inflate(R.layout.jumpbar, this)
        lineNumber = findViewById(R.id.line_number)
        lineNumber.setOnEditorActionListener { _, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_GO && jump()
        }
        findViewById<Button>(R.id.jump_go).setOnClickListener { jump() }
        findViewById<Button>(R.id.bar_close).setOnClickListener { window.hideBottom() }
    }

    private fun jump(): Boolean {
        val line = lineNumber.text.toString().toIntOrNull() ?: 0
        val text = window.text
        var offset = 0
        for (i in 1 until line) {
            offset = text.indexOf('\n', offset) + 1
            if (offset == 0) break
        }
        if (line < 1 || offset == 0 && line > 1) {
            Clock.toast(context, "No line $line")
            return false
        }
        window.editorView.goTo(offset)
        window.hideBottom()
        return true
    }
}
