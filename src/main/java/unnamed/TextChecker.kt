/*
 * Tracks an editor window's modified flag by comparing its current text with a stored copy of the
 * saved text. update records that copy, check compares against it, and recheck reloads it from the
 * file.
 */
package unnamed

import com.daltalin.editor.EditorView
import com.daltalin.editor.EditorWindow

/**
 * Tells an editor window whether its text differs from the text last saved.
 */
class TextChecker(private val window: EditorWindow) {

    /**
     * Empty until the first update or recheck, so before then any non-empty text counts as
     * modified.
     */
    private var savedText = ""

    /** The text as it now is in the file, after a load or save. */
    fun update(savedText: String) {
        this.savedText = savedText
    }

    /** Marks the window modified or not, when that changed. */
    fun check() {
        val modified = window.text.toString() != savedText
        // setModified is called only when the state changes, so repeated checks on an unchanged
        // text do nothing.
        if (modified != window.isModified) window.setModified(modified)
    }

    /** Takes the saved text from the file again, when the editor's text did not come from it. */
    fun recheck() {
        // A read failure, such as a missing file, leaves an empty saved text; recheck does not
        // call check, so the flag changes only at the next check.
        savedText = try {
            EditorView.readText(window.context, window.uri)
        } catch (e: Exception) {
            ""
        }
    }
}
