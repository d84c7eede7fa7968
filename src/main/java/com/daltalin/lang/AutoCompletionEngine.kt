/*
 * Ties a code editor's text-added events to a proposal menu. Each single typed character
 * recomputes the word before the insertion point, and the subclass's complete supplies proposals
 * for it. Choosing one inserts the rest of its word, and the inserting flag keeps that insertion
 * from reopening the menu.
 */
package com.daltalin.lang

import android.text.Editable
import android.text.Spanned
import com.daltalin.editor.EditorView
import com.daltalin.editor.code.CodeEditorWindow

/**
 * Follows the typing in an editor: after each typed character it asks for the proposals that
 * complete the word before the caret, shows them, and inserts the chosen one.
 */
abstract class AutoCompletionEngine(protected val editor: CodeEditorWindow) :
    EditorView.OnTextAddedListener, AutoCompletionMenu.OnAutoCompletionSelectedListener {

    private var enabled = true
    private var inserting = false
    /**
     * The word typed so far, kept from the last text event so that a chosen completion inserts
     * only what is missing.
     */
    private var prefix = ""
    private var listener: AutoCompletionMenu.OnAutoCompletionSelectedListener? = null
    private val menu = AutoCompletionMenu(editor.editorView.editor, this)

    init {
        editor.editorView.addOnTextAddedListener(this)
    }

    /**
     * The proposals for the word prefix that starts at start in text.
     */
    protected abstract fun complete(text: CharSequence, start: Int, prefix: String): List<Completion>

    fun enable() {
        enabled = true
    }

    fun disable() {
        enabled = false
        menu.dismiss()
    }

    fun close() = disable()

    fun setOnAutoCompletionSelectedListener(listener: AutoCompletionMenu.OnAutoCompletionSelectedListener) {
        this.listener = listener
    }

    override fun onTextAdded(text: Editable, index: Int, addedText: Spanned) {
        if (!enabled || inserting) return
        // Example: typing 'u' at index 6 of "int cou" gives end 7; walking back over identifier
        // characters stops at 4, so the prefix is "cou".
        val end = index + addedText.length
        var start = end
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        prefix = text.substring(start, end)
        // Only a typed character asks; a paste or an inserted completion closes the menu.
        val proposals = if (addedText.length == 1 && (prefix.isNotEmpty() || addedText[0] == '.'))
            complete(text, start, prefix) else emptyList()
        if (proposals.isEmpty()) menu.dismiss() else menu.show(proposals)
    }

    override fun onAutoCompletionSelected(comp: Completion) {
        menu.dismiss()
        // Our own insertion fires onTextAdded again; the flag makes that call return at once, and
        // finally clears it even if the insert throws.
        inserting = true
        try {
            // With prefix "cou" and proposal "count", only "nt" is inserted; a proposal that
            // doesn't start with the prefix is inserted whole.
            editor.editorView.insertText(comp.text.removePrefix(prefix))
        } finally {
            inserting = false
        }
        listener?.onAutoCompletionSelected(comp)
    }
}
