/*
 * Turns one EditText inside a ScrollView into a console: text before inputStart is output and
 * locked, and text after it is the line being typed. writeOutput appends output with the text
 * watcher detached and moves inputStart to the end. The InputFilter rejects edits before
 * inputStart, and afterTextChanged cuts each newline-terminated piece of new input into a command
 * for the OnInputEnteredListener. With historyEnabled, submitted commands go into a history that
 * the up and down keys replay into the input area, and without a listener the field takes only
 * writeOutput text and consumes keys.
 */
package com.daltalin.console

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Selection
import android.text.Spanned
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import com.daltalin.app.core.AppContext
import unnamed.countLines
import unnamed.nextLineStartAfter

open class ConsoleView(context: AppContext) :
    ScrollView(context), InputFilter, TextWatcher, View.OnKeyListener {
    private val editText: EditText
    /**
     * Submitted commands, newest at index 0; blank ones are not kept.
     */
    private val history = ArrayList<CharSequence>()
    /**
     * Index into history of the entry shown; -1 means the user's own text, saved in
     * textBeforeHistory, is shown.
     */
    private var historyPos = -1
    var historyEnabled: Boolean = false
    /**
     * What was typed before history browsing began, restored when historyPos returns to -1; reset
     * to null whenever a command is submitted.
     */
    private var textBeforeHistory: CharSequence? = null
    /**
     * Range of the latest change, handed from onTextChanged to afterTextChanged; -1 when no change
     * is pending.
     */
    private var changeStart = -1
    private var changeEnd = -1
    /**
     * Offset where editable input begins; everything before it is output.
     */
    private var inputStart = 0
    private var inputListener: OnInputEnteredListener? = null
    /**
     * True only while writeOutput appends, so the filter accepts that text even when no listener
     * is set.
     */
    var writingOutput: Boolean = false

    init {
        setFillViewport(true)

        val editText = EditText(context)
        editText.setGravity(Gravity.TOP)
        editText.addTextChangedListener(this)
        editText.setFilters(arrayOf<InputFilter>(this))
        editText.setOnKeyListener(this)
        editText.setBackground(null)
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType.TYPE_TEXT_FLAG_MULTI_LINE + InputType.TYPE_CLASS_TEXT)
        editText.setHorizontallyScrolling(false)

        addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.editText = editText
    }

    fun getOnInputEnteredListener(): OnInputEnteredListener? {
        return inputListener
    }

    fun setOnInputEnteredListener(inputListener: OnInputEnteredListener?) {
        this.inputListener = inputListener
    }

    fun getText(): Editable {
        return editText.getText()
    }

    fun getLength(): Int {
        return editText.length()
    }

    fun getCursor(): Int {
        return Selection.getSelectionStart(getText())
    }

    fun setCursor(offset: Int) {
        Selection.setSelection(getText(), offset)
    }

    fun setTextSize(textSize: Float) {
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
    }

    private fun appendText(output: CharSequence) {
        editText.append(output)
    }

    fun writeOutput(output: CharSequence) {
        // The watcher is removed so output is never read as typed commands, and writingOutput lets
        // the filter pass it. inputStart then moves past the output, so text typed earlier but not
        // yet submitted becomes part of the locked text.
        editText.removeTextChangedListener(this)
        writingOutput = true
        appendText(output)
        writingOutput = false
        inputStart = getLength()
        setCursor(inputStart)

        editText.addTextChangedListener(this)

        // Posted, so the scroll runs later on the UI thread rather than inside this call.
        post(Runnable { this.fullScroll(FOCUS_DOWN) })
    }

    open fun clear() {
        editText.setText("")
        inputStart = 0
    }

    /**
     * Once the text has 300 or more lines, deletes from offset 0 to the offset
     * nextLineStartAfter(100) returns and shifts inputStart back by the same amount; for example,
     * inputStart 5000 and a cut at 2000 leave inputStart at 3000.
     */
    private fun trimScrollback() {
        val lines = getText().countLines()
        if (lines >= 300) {
            val firstKeptLineStart = getText().nextLineStartAfter(100)
            // The filter rejects edits before inputStart, so it is 0 while the output is trimmed
            val oldInputStart = inputStart
            inputStart = 0
            getText().delete(0, firstKeptLineStart)
            inputStart = oldInputStart - firstKeptLineStart
        }
    }

    /**
     * Replaces everything after inputStart with the entry at historyPos, or with textBeforeHistory
     * at -1. The typed text is saved only when textBeforeHistory is null, so stepping through
     * several entries keeps the first saved text. Entries hold no newline, so showing one never
     * submits it.
     */
    private fun showHistory() {
        if (!historyEnabled) return

        try {
            if (textBeforeHistory == null) textBeforeHistory = getText().subSequence(
                inputStart,
                getLength()
            )

            val text: CharSequence
            if (historyPos > -1) text = history[historyPos]
            else
                text = textBeforeHistory ?: ""

            getText().replace(inputStart, getLength(), text)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Entries are stored newest first, so moving forward goes to older input.
    private fun historyNext() {
        // Stops at the oldest entry, so repeated up presses stay on it.
        if (historyPos + 1 >= history.size) return
        historyPos++
    }

    private fun historyPrevious() {
        // Moving down from the newest entry returns to -1, the saved typed text.
        if (historyPos > -1) historyPos--
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, oldCount: Int, newCount: Int) {
    }

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        changeStart = start
        changeEnd = start + count
    }

    /**
     * Uses the range recorded by onTextChanged; an empty change, or one ending before inputStart,
     * carries no input. Example: with inputStart 10, typing "ls\n" in one change gives end 13 and
     * input "ls\n"; the loop sends "ls" and moves inputStart to 13, so the submitted line joins
     * the locked text. Text after the last newline stays as pending input.
     */
    override fun afterTextChanged(text: Editable) {
        val start = changeStart
        val end = changeEnd
        changeStart = -1
        changeEnd = -1

        if (start == end || end < inputStart) {
            return
        }

        val input = text.subSequence(inputStart, end)

        // Offsets within input are relative to where the input began.
        val inputOffset = inputStart
        var newlineIndex = input.indexOf('\n', 0, false)
        var startIndex = 0

        while (newlineIndex != -1) {
            val command = input.subSequence(startIndex, newlineIndex)
            if (inputListener != null) {
                inputListener!!.onInputEntered(command)
            }

            if (historyEnabled && !command.isBlank()) {
                history.add(0, command)
                historyPos = -1
                textBeforeHistory = null
            }

            startIndex = newlineIndex + 1
            // inputStart only moves forward, so the next command starts right after the newline
            // just handled.
            if (inputStart < inputOffset + startIndex) {
                inputStart = inputOffset + startIndex
            }

            newlineIndex = input.indexOf('\n', startIndex, false)
        }
        // Scrollback is trimmed only when the change ends with a newline, that is, after a line
        // was submitted.
        if (input.endsWith('\n')) {
            trimScrollback()
        }
    }

    // Returning the replaced text rejects the edit; returning null accepts it.
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // prevent is the destination range unchanged, so returning it rejects the edit. A newline
        // inserted before the end of the text is rejected, and a newline is appended at the end
        // instead, so the whole line is submitted; that append passes this filter because it ends
        // at getLength().
        val prevent by lazy { dest.subSequence(dstart, dend) }
        if (inputListener == null && !writingOutput) return prevent
        else if (dstart < inputStart) return prevent
        else if (source.endsWith('\n') && dend < getLength()) {
                    appendText("\n")
            return prevent
        }
        return null
    }

    /**
     * Returning true consumes the key. With no listener, every key is consumed; with the cursor in
     * the output, keys keep their default handling. Up and down browse history on key-down, and
     * left is consumed only at inputStart, so the cursor cannot step back into output.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (inputListener == null) return true

        val cursor = getCursor()
        if (cursor < inputStart) return false

        val action = event.getAction()
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> if (action == KeyEvent.ACTION_DOWN) {
                historyNext()
                showHistory()
                return true
            } else return false

            KeyEvent.KEYCODE_DPAD_DOWN -> if (action == KeyEvent.ACTION_DOWN) {
                historyPrevious()
                showHistory()
                return true
            } else return false

            KeyEvent.KEYCODE_DPAD_LEFT -> return cursor == inputStart

            else -> return false
        }
    }

    /**
     * Receives each submitted line without its trailing newline; the line may be empty.
     */
    interface OnInputEnteredListener {
        fun onInputEntered(input: CharSequence)
    }
}
