/*
 * Builds a horizontal row of the gutter and the EditText and sends every edit through one
 * TextWatcher. The watcher trims each change to the part that really differs and records it in the
 * UndoManager. It then tells the removed, added and changed listeners, in that order, and
 * refreshes the gutter and schedules the highlighter. Whole-text loads go through setText, which
 * hides the change from undo and the listeners, and close() detaches the watcher and the
 * listeners. The Highlighter posts itself to this view and colours only the lines on screen.
 */
package com.daltalin.editor

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.Layout
import android.text.Selection
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.qamar.terminal.R
import java.io.File
import java.io.InputStream
import unnamed.Match
import unnamed.Pattern
import unnamed.toPattern

/**
 * The editing area of the editor windows: the EditText beside its line numbers, with a
 * highlighter, text listeners, undo, and loading and saving of a file or content URI.
 */
class EditorView(context: Context) : LinearLayout(context) {

    interface OnTextChangedListener {
        fun onTextChanged(text: Editable)
    }

    interface OnTextAddedListener {
        fun onTextAdded(text: Editable, index: Int, addedText: Spanned)
    }

    interface OnTextRemovedListener {
        fun onTextRemoved(text: Editable, index: Int, removedText: Spanned)
    }

    /**
     * Inflated without attaching, so it can be added below with its own weight, after the gutter.
     */
    val editor = LayoutInflater.from(context).inflate(R.layout.editor_view, this, false) as EditText
    val lineNumbers = LineNumbers(context, editor)
    val highlighter = Highlighter()

    /**
     * Replaceable through setUndoManager, so another history can take the place of this empty one.
     */
    private var undo = UndoManager()
    val undoManager: UndoManager
        get() = undo

    private var uri: Uri? = null

    /** Set while the whole text is replaced: listeners and undo ignore that change. */
    private var loading = false

    private val changedListeners = ArrayList<OnTextChangedListener>()
    private val addedListeners = ArrayList<OnTextAddedListener>()
    private val removedListeners = ArrayList<OnTextRemovedListener>()
    private val keyListeners = ArrayList<View.OnKeyListener>()

    private val watcher = object : TextWatcher {
        // Start and length of the inserted text, saved by onTextChanged for afterTextChanged to
        // use.
        private var start = 0
        private var count = 0
        private var removed: CharSequence = ""

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // A copy is taken before the change, because the removed characters are gone
            // afterwards.
            removed = SpannedString(s.subSequence(start, start + count))
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            this.start = start
            this.count = count
        }

        override fun afterTextChanged(s: Editable) {
            if (loading) return
            // A listener may change the text again, so this change is read out first. An input
            // method rewrites its whole word; the part both sides share is left out.
            var index = start
            var removedText = removed
            var addedText: CharSequence = SpannedString(s.subSequence(start, start + count))
            var same = 0
            // Example: an input method replacing "hel" with "hello" at 10 shares 3 characters, so
            // the change becomes "lo" added at 13 with nothing removed.
            while (same < removedText.length && same < addedText.length && removedText[same] == addedText[same]) same++
            index += same
            removedText = removedText.subSequence(same, removedText.length)
            addedText = addedText.subSequence(same, addedText.length)

            // Recording comes before the listeners run. While undo or redo replays, the
            // UndoManager ignores this call, yet the copies keep the replay's marker span for
            // listeners to test with UndoManager.isUndoText.
            undo.record(index, removedText, addedText)
            if (removedText.isNotEmpty()) removedListeners.forEach { it.onTextRemoved(s, index, removedText as Spanned) }
            if (addedText.isNotEmpty()) addedListeners.forEach { it.onTextAdded(s, index, addedText as Spanned) }
            changedListeners.forEach { it.onTextChanged(s) }
            lineNumbers.update()
            highlighter.refreshLater()
        }
    }

    init {
        orientation = HORIZONTAL
        addView(lineNumbers, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(editor, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        editor.addTextChangedListener(watcher)
        // any() stops at the first listener that handles the key, and then reports the key as
        // handled.
        editor.setOnKeyListener { v, keyCode, event -> keyListeners.any { it.onKey(v, keyCode, event) } }
        editor.setEditorView(this)
    }

    val text: Editable
        get() = editor.text!!

    val layout: Layout?
        get() = editor.layout

    /** Start offset of the lowest line on screen. */
    val lastVisibleLineStart: Int
        get() {
            val layout = editor.layout ?: return 0
            // Gives the bottom of the visible text in layout coordinates; getLineForVertical
            // returns the last line for a height past the text.
            val bottom = editor.scrollY + editor.height - editor.totalPaddingTop - editor.totalPaddingBottom
            return layout.getLineStart(layout.getLineForVertical(bottom))
        }

    fun addOnTextChangedListener(listener: OnTextChangedListener) {
        changedListeners += listener
    }

    fun addOnTextAddedListener(listener: OnTextAddedListener) {
        addedListeners += listener
    }

    fun addOnTextRemovedListener(listener: OnTextRemovedListener) {
        removedListeners += listener
    }

    fun addOnKeyListener(listener: View.OnKeyListener) {
        keyListeners += listener
    }

    fun setUndoManager(undoManager: UndoManager) {
        undo = undoManager
    }

    fun setUri(uri: Uri) {
        this.uri = uri
    }

    /** Replaces the whole text; this is neither an edit for undo nor one the listeners see. */
    fun setText(text: String) {
        // The flag is cleared in finally, so a failing setText cannot leave later edits
        // unrecorded.
        loading = true
        try {
            editor.setText(text)
        } finally {
            loading = false
        }
        // The watcher skipped its refresh while loading, so the gutter and the colours are updated
        // here.
        lineNumbers.update()
        highlighter.refreshLater()
    }

    /** Shows the text of [uri]; a file that can't be read yet (a new one) shows empty. */
    fun loadUri(uri: Uri) {
        setUri(uri)
        // The URI is kept even when reading fails, so saveFile writes to it later.
        setText(try {
            readText(context, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        })
    }

    /** Writes the text back to the URI it was loaded from. */
    fun saveFile(): Boolean {
        val uri = uri ?: return false
        return try {
            // A file URI is written through its path. Any other URI is written through the
            // ContentResolver in write-truncate mode, so a longer old content leaves no tail. The
            // text is encoded as UTF-8.
            val out = if (uri.scheme == "file") File(uri.path!!).outputStream()
            else context.contentResolver.openOutputStream(uri, "wt")!!
            out.use { it.write(text.toString().toByteArray(Charsets.UTF_8)) }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun undo() {
        val caret = undo.undo(text)
        // A caret of -1 means there was nothing to undo, so the caret stays where it is.
        if (caret >= 0) goTo(caret)
    }

    fun redo() {
        val caret = undo.redo(text)
        if (caret >= 0) goTo(caret)
    }

    fun close() {
        editor.removeTextChangedListener(watcher)
        // Drops a refresh that is already posted, so it cannot run after closing.
        removeCallbacks(highlighter)
        changedListeners.clear()
        addedListeners.clear()
        removedListeners.clear()
        keyListeners.clear()
    }

    fun setTextSize(size: Int) {
        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        lineNumbers.update()
    }

    fun enableHighlighting() {
        highlighter.enabled = true
        highlighter.refreshLater()
    }

    fun disableHighlighting() {
        highlighter.enabled = false
        highlighter.refreshLater()
    }

    /** Types [text] at the caret, over the selection if there is one. */
    fun insertText(text: String) {
        val editable = this.text
        val start = Selection.getSelectionStart(editable)
        val end = Selection.getSelectionEnd(editable)
        // A negative start means the text has no selection, so the new text goes at the end. A
        // selection made backwards is put in order by min and max.
        if (start < 0) editable.append(text)
        else editable.replace(minOf(start, end), maxOf(start, end), text)
    }

    /** Puts the caret at [offset] and scrolls it into view. */
    fun goTo(offset: Int) {
        // Example: offset 500 in a 120-character text puts the caret at 120.
        val position = offset.coerceIn(0, text.length)
        Selection.setSelection(text, position)
        editor.requestFocus()
        editor.bringPointIntoView(position)
    }

    fun updateSelection(selStart: Int, selEnd: Int) {
        // The shade of the caret's line is drawn over the whole text, so it moves only on a redraw.
        editor.invalidate()
    }

    /**
     * Colours every match of [pattern] with [color], in bold if [bold]. A pattern given again
     * takes the new colour. Matches of a [multiline] pattern may begin above the lines on screen,
     * so the search for it starts at the top of the text; a [tillEnd] match does too, and its
     * colour also runs on over text typed at its end.
     */
    fun highlight(pattern: Pattern, color: Int, bold: Boolean = false, multiline: Boolean = false, tillEnd: Boolean = false) {
        // multiline and tillEnd both make the rule search from the top of the text; only tillEnd
        // changes how its spans grow.
        highlighter.add(Rule(pattern, color, bold, multiline || tillEnd, tillEnd))
    }

    fun highlight(regex: String, color: Int, bold: Boolean = false, multiline: Boolean = false, tillEnd: Boolean = false) =
        highlight(toPattern(regex), color, bold, multiline, tillEnd)

    /**
     * Colours the lines on screen: the first match in the text wins, and the next search starts
     * where it ends, so a keyword inside a string or comment keeps the string's colour.
     */
    inner class Highlighter : Runnable {

        // Keyed by pattern, so giving a pattern again replaces its rule but keeps its place. When
        // two matches start at the same offset, the earlier rule wins in refresh.
        private val rules = LinkedHashMap<Pattern, Rule>()
        var enabled = true

        internal fun add(rule: Rule) {
            rules[rule.pattern] = rule
            refreshLater()
        }

        fun refreshLater() {
            // Removing any pending run first means a burst of requests causes only one refresh.
            removeCallbacks(this)
            post(this)
        }

        override fun run() = refresh()

        fun refresh() {
            val text = text
            val layout = editor.layout
            var from = 0
            var to = text.length
            // If the editor is not laid out, has no height, or highlighting is off, the whole text
            // is cleared. Otherwise only the range from the top line on screen to the bottom line
            // is cleared.
            if (enabled && layout != null && editor.height > 0) {
                from = layout.getLineStart(layout.getLineForVertical(editor.scrollY))
                to = layout.getLineEnd(layout.getLineForVertical(editor.scrollY + editor.height))
            }
            // Old colours in the range are dropped first; with highlighting off, nothing else
            // happens.
            for (span in text.getSpans(from, to, HighlightSpan::class.java)) text.removeSpan(span)
            if (!enabled) return

            val rules = rules.values.toList()
            val next = arrayOfNulls<Match>(rules.size)
            val done = BooleanArray(rules.size)
            // A rule that searches from the top starts at 0, so a match that opens above the
            // screen is still found. Only matches that reach past from get a span.
            var position = if (rules.any { it.fromTop }) 0 else from
            while (position < to) {
                var best = -1
                for (i in rules.indices) {
                    if (done[i]) continue
                    // A rule's cached match is reused unless the last chosen match ran over it. A
                    // rule with no further match is marked done and is not searched again.
                    if (next[i].let { it == null || it.start() < position }) {
                        next[i] = find(rules[i].pattern, text, position)
                        if (next[i] == null) {
                            done[i] = true
                            continue
                        }
                    }
                    // The earliest start wins, and the strict comparison leaves a tie to the
                    // earlier rule. Example: in x = "if" a string rule matches at 4 and a keyword
                    // rule at 5. The string is coloured, position moves to 8, and the keyword rule
                    // finds nothing after that.
                    if (best == -1 || next[i]!!.start() < next[best]!!.start()) best = i
                }
                if (best == -1) break
                val match = next[best]!!
                // A match that starts at or below the bottom of the screen ends the pass.
                if (match.start() >= to) break
                val rule = rules[best]
                if (match.end() > from)
                    text.setSpan(
                        HighlightSpan(rule.color, rule.bold), match.start(), match.end(),
                        if (rule.tillEnd) Spanned.SPAN_EXCLUSIVE_INCLUSIVE else Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                // find returns only non-empty matches, so position always moves forward and the
                // loop ends.
                position = match.end()
            }
        }

        /** The first non-empty match at or after [start]. */
        private fun find(pattern: Pattern, text: CharSequence, start: Int): Match? {
            var from = start
            while (from <= text.length) {
                val match = pattern.find(text, from) ?: return null
                // Empty matches are skipped by trying again one character later, because they
                // would not move position forward in refresh.
                if (match.end() > match.start()) return match
                from = match.start() + 1
            }
            return null
        }
    }

    internal class Rule(val pattern: Pattern, val color: Int, val bold: Boolean, val fromTop: Boolean, val tillEnd: Boolean)

    /**
     * UpdateAppearance lets the text redraw when these spans change, without a new layout.
     */
    private class HighlightSpan(val color: Int, val bold: Boolean) : CharacterStyle(), UpdateAppearance {
        override fun updateDrawState(paint: TextPaint) {
            paint.color = color
            if (bold) paint.isFakeBoldText = true
        }
    }

    /**
     * readText loads the whole stream into memory and decodes it as UTF-8. openInput opens a file
     * URI by its path and any other URI through the ContentResolver, and fails when no stream is
     * returned.
     */
    companion object {
        /** The text of a file or content URI. */
        fun readText(context: Context, uri: Uri): String =
            openInput(context, uri).use { String(it.readBytes(), Charsets.UTF_8) }

        /** Opens a file or content URI for reading. */
        fun openInput(context: Context, uri: Uri): InputStream =
            if (uri.scheme == "file") File(uri.path!!).inputStream()
            else context.contentResolver.openInputStream(uri)!!
    }
}
