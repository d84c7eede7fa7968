/*
 * Edits the document at a URI inside an EditorView and keeps a backup of unsaved text under
 * AppContext.root/var/editor. init builds the view, registers this window as its listener and then
 * loads either the backup, when the window was restored with changes, or the URI's own content.
 * When the text on file differs from a backup, the user is asked whether to restore it.
 * onSerialize stores the backup and a cursor position, save deletes the backup after a good write,
 * and close either deletes the backup or writes it again when the user leaves without saving. Keys
 * and the annotated Action methods lead to save, undo, redo, tab insertion and caret moves.
 */
package com.daltalin.editor

import android.content.ContentResolver
import android.net.Uri
import android.text.Editable
import android.text.Layout
import android.text.Selection
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.ConfirmationDialog
import com.daltalin.app.ui.Window
import com.daltalin.app.util.Savable
import com.daltalin.settings.OnSettingsAppliedListener
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.ui.Action
import com.qamar.terminal.R
import java.io.File
import unnamed.FileUtils
import unnamed.LazyRunner
import unnamed.TextChecker
import unnamed.UriChecker

open class EditorWindow(uri: Uri) :
    Window(),
    View.OnKeyListener,
    Savable,
    EditorView.OnTextAddedListener,
    EditorView.OnTextChangedListener,
    EditorView.OnTextRemovedListener,
    OnSettingsAppliedListener {

    companion object {
        /**
         * Changing this value stops older serialized windows from being read back.
         */
        private const val serialVersionUID = 8L
    }

    /**
     * Transient fields are not serialized and are rebuilt in init or on first use.
     */
    @Transient
    lateinit var editorView: EditorView
        private set

    @Transient
    private lateinit var textChecker: TextChecker

    @Transient
    private var jumpBar: JumpBar? = null

    @Transient
    private var findBar: FindBar? = null

    @Transient
    private var findAndReplaceBar: FindAndReplaceBar? = null

    var isModified = false
        private set
    var lastModifiedTime: Long = 0
        private set
    var lastSavedTime: Long = 0
        private set

    /**
     * Not transient, so undo history is serialized with the window; init either reattaches it or
     * swaps in the view's own manager.
     */
    private lateinit var undoManager: UndoManager

    /**
     * The URI is kept as a string because parsedUri is transient and is null after
     * deserialization.
     */
    private val backupUri = uri.toString()

    @Transient
    private var parsedUri: Uri? = uri

    /**
     * -1 means no position was saved.
     */
    private var backupCursorPos = -1

    private var isRestorable = true

    /**
     * Parses backupUri once and caches the result, so later reads reuse the same Uri.
     */
    private fun parseUri(): Uri {
        return parsedUri ?: Uri.parse(backupUri).also {
            parsedUri = it
        }
    }

    val uri: Uri
        get() = parseUri()

    private val displayName: String
        get() = UriChecker.getDisplayName(context, uri)

    /**
     * Only file-scheme URIs map to a File; any other scheme gives null.
     */
    val file: File?
        get() {
            val path: String?

            if (uri.scheme == ContentResolver.SCHEME_FILE)
                path = uri.path
            else return null

            return File(path!!)
        }

    val lineNumbers: LineNumbers
        get() = editorView.lineNumbers

    val symbolView: SymbolView
        get() = lineNumbers.symbolView

    internal fun setModified(flag: Boolean) {
        isModified = flag
        // The asterisk in front of the name marks unsaved changes in the title.
        title = if (flag) "*" + displayName else displayName
    }

    override fun isSaved(): Boolean {
        return !isModified
    }

    val text: Editable
        get() = editorView.text

    val layout: Layout?
        get() = editorView.layout

    /**
     * The getter returns -1 when the text has no selection.
     */
    var cursor: Int
        get() = Selection.getSelectionStart(text)
        set(pos) {
            Selection.setSelection(text, pos)
        }

    override fun setRestorable(restorable: Boolean) {
        isRestorable = restorable
    }

    override fun isRestorable(): Boolean {
        // Restorable only if the flag allows it and UriChecker accepts the URI in this context.
        return isRestorable && UriChecker.canRestore(uri, context)
    }

    override fun init() {

        showTabs = true
        icon = R.drawable.ic_edit_black_24dp

        editorView = EditorView(context).apply {
            addOnTextChangedListener(this@EditorWindow)
            addOnTextAddedListener(this@EditorWindow)
            addOnTextRemovedListener(this@EditorWindow)
            addOnKeyListener(this@EditorWindow)
        }

        setContent(editorView)
        textChecker = TextChecker(this)

        val backupText = loadBackup()

        // Backup text is shown directly only for a restored window that still had unsaved changes.
        if (isRestored && isModified && backupText != null) {

            if (isModified) {
                title = "*$displayName"

                editorView.setUri(uri)
                editorView.setText(backupText)
                textChecker.recheck()

                // Reattaches the deserialized undo history to the new view.
                editorView.setUndoManager(undoManager)
            }
        } else {
            title = displayName

            editorView.loadUri(uri)

            val fileText = text.toString()
            textChecker.update(fileText)

            // A missing undo manager, or a backup that no longer matches the file, means the
            // stored history doesn't fit the loaded text, so the view's fresh manager is used
            // instead.
            if (!this::undoManager.isInitialized
                || (backupText != null && backupText != fileText)
            ) undoManager = editorView.undoManager
            else editorView.setUndoManager(undoManager)

            // Only a newly opened window asks; restored windows took their path above.
            if (backupText != null && backupText != fileText && !isRestored) {
                askUserToRestore(backupText)
            }
        }

        // Runs later, once the text is in place; the saved position is used only if it still lies
        // within the text.
        LazyRunner.runLater {
            if (backupCursorPos != -1 && backupCursorPos <= text.length) {
                cursor = backupCursorPos
            }
        }
    }

    private fun askUserToRestore(backupText: String) {

        val dialog = ConfirmationDialog(context).apply {
            setMessage("You had previous unsaved text.\nDo you want to restore it.")
        }

        // Confirming replaces the loaded file text with the backup and reruns the checker on it.
        dialog.setOnConfirmedListener {
            editorView.setUri(uri)
            editorView.setText(backupText)
            textChecker.recheck()
            textChecker.check()
        }

        // Declining deletes the backup so the question is not asked again.
        dialog.setOnNegativeButtonClickListener {
            dialog.close()
            deleteBackup()
        }

        dialog.open()
    }

    override fun onSerialize() {
        // The stored position is the start of the last visible line, not the caret.
        backupCursorPos = editorView.lastVisibleLineStart
        saveBackup(text)
    }

    override fun onDeserialize() {
        icon = R.drawable.ic_edit_black_24dp
    }

    override fun onVisible() {
        editorView.post {
            editorView.highlighter.refresh()
        }
    }

    override fun onClose() {
        editorView.close()
    }

    /**
     * Each change stamps the time and lets the checker re-evaluate the text.
     */
    override fun onTextChanged(text: Editable) {
        lastModifiedTime = System.currentTimeMillis()
        textChecker.check()
    }

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {

        // Only key-down is handled, so each press acts once.
        if (event.action != KeyEvent.ACTION_DOWN) return false

        val isCtrlPressed = event.isCtrlPressed

        return when {

            keyCode == KeyEvent.KEYCODE_TAB -> {
                insert("\t")
                true
            }

            isCtrlPressed && keyCode == KeyEvent.KEYCODE_S -> {
                save()
                true
            }

            // Ctrl+Z undoes; with Shift held the same keys redo.
            isCtrlPressed && keyCode == KeyEvent.KEYCODE_Z && !event.isShiftPressed -> {
                editorView.undo()
                true
            }

            isCtrlPressed && keyCode == KeyEvent.KEYCODE_Z && event.isShiftPressed -> {
                editorView.redo()
                true
            }

            else -> false
        }
    }

    fun save() {

        if (isSaved()) return

        val successfullySaved = editorView.saveFile()

        if (successfullySaved) {
            deleteBackup()
            title = displayName
            if (isModified) LazyRunner.showToast(context, "Saved")
            else LazyRunner.showToast(context, "Resaved")

            // The checker's baseline becomes the text just written.
            textChecker.update(editorView.text.toString())

            setModified(false)
        } else {
            val f = file

            // An existing file without write permission gets its own message; every other failure
            // gets the general one.
            if (f != null && !f.canWrite()) Toast.makeText(context, "File not writable", Toast.LENGTH_LONG).show()
            else Toast.makeText(context, "Couldn't save file successfully", Toast.LENGTH_LONG).show()

        }
    }

    fun setText(text: String) {
        editorView.setText(text)
    }

    /**
     * Inserts one character at a time, each one index after the last, so every character is a
     * separate edit; "ab" at 5 puts 'a' at 5 and 'b' at 6.
     */
    fun insert(index: Int, text: CharSequence) {

        var insertAt = index
        val size = text.length
        var c: Char

        var i = 0
        while (i < size) {
            c = text[i]

            this.text.insert(insertAt, c.toString())

            i++
            insertAt++
        }
    }

    fun insert(text: CharSequence) {
        insert(cursor, text)
    }

    fun moveCursorUp() {
        Selection.moveUp(text, layout)
    }

    fun moveCursorDown() {
        Selection.moveDown(text, layout)
    }

    fun moveCursorRight() {
        Selection.moveRight(text, layout)
    }

    fun moveCursorLeft() {
        Selection.moveLeft(text, layout)
    }

    private fun loadBackup(): String? {

        val f = File(AppContext.root, "var/editor/${uri.toString().replace('/', '@')}")

        if (!f.exists()) return null

        val text = FileUtils.readText(f)

        // An empty backup file counts as having no backup.
        if (text.isEmpty()) return null

        return text
    }

    private fun saveBackup(text: CharSequence) {

        // Empty text is never written, so an existing backup is left as it is.
        if (text.isEmpty()) return

        val f = File(AppContext.root, "var/editor/${uri.toString().replace('/', '@')}")

        // Creates var/editor before the first write.
        if (!f.exists()) f.parentFile.mkdirs()

        FileUtils.writeText(text, f)
    }

    private fun deleteBackup() {

        val f = File(AppContext.root, "var/editor/${uri.toString().replace('/', '@')}")
        f.delete()

    }

    override fun onTextAdded(text: Editable, index: Int, addedText: Spanned) {
    }

    override fun onTextRemoved(text: Editable, index: Int, removedText: Spanned) {
    }


    override fun onSettingsApplied() {
        editorView.post {
            editorView.highlighter.refresh()
        }
    }

    override fun close() {
        // With no unsaved changes, the backup is removed and the window closes straight away.
        if (!isModified) {
            deleteBackup()
            super.close()
            return
        }

        val dialog = ConfirmationDialog(context).apply {
            setMessage("You have not saved your changes.\nAre you sure you want to exit.")
            setPositiveButtonText("Yes")
            setNegativeButtonText("No")
        }

        // Confirming keeps the unsaved text as a backup, so it can be offered again when the URI
        // is next opened.
        dialog.setOnConfirmedListener {
            saveBackup(text)
            super.close()
        }

        dialog.open()
    }

    /**
     * Editor text size setting, default 16, limited to the listed values 10 to 35.
     */
    @Setting(
        order = 1,
        category = "Editor",
        defaultInt = 16
    )
    @PossibleValues(
        values = [
            10, 11, 12, 13, 14, 15,
            16, 17, 18, 19, 20, 21,
            22, 23, 24, 25, 26, 27,
            28, 29, 30, 31, 32, 33,
            34, 35
        ]
    )
    fun setTextSize(size: Int) {
        editorView.setTextSize(size)
    }

    @Setting(
        order = 2, category = "Editor", defaultBoolean = true
    )
    /**
     * Turns syntax highlighting on or off in the view; on by default.
     */
    fun EnableHighlighting(enableHighlighting: Boolean) {
        if (enableHighlighting)
            editorView.enableHighlighting()
        else
            editorView.disableHighlighting()
    }

    /**
     * Toolbar actions: save sits alone, and the editing keys share group -2, ordered 1 to 7.
     */
    @Action(
        icon = R.drawable.ic_save_black_24dp,
        title = R.string.action_save_file,
        order = 3,
        showAsAction = Action.ShowAsAction.ALWAYS
    )
    private fun Save() {
        save()
    }

    @Action(
        icon = R.drawable.ic_undo_black_24dp,
        title = R.string.undo,
        order = 1,
        group = -2,
        showAsAction = Action.ShowAsAction.ALWAYS
    )
    private fun Undo() {
        editorView.undo()
    }

    @Action(
        icon = R.drawable.ic_redo_black_24dp,
        title = R.string.redo,
        order = 2,
        group = -2,
        showAsAction = Action.ShowAsAction.ALWAYS
    )
    private fun Redo() {
        editorView.redo()
    }

    @Action(
        icon = R.drawable.ic_tab_black_24dp,
        title = R.string.tab,
        order = 3, group = -2,
        showAsAction = Action.ShowAsAction.ALWAYS
    )
    private fun Tab() {
        editorView.insertText("\t")
    }

    @Action(
        icon = R.drawable.ic_arrow_up_black_24dp,
        title = R.string.arrow_up,
        order = 4, group = -2,
        showAsAction = Action.ShowAsAction.ALWAYS
    )
    private fun ArrowUp() {

        // Without a caret, it is placed at 0 first so Selection has a position to move from.
        if (cursor == -1) {
            cursor = 0
        }

        moveCursorUp()
    }

    @Action(
        icon = R.drawable.ic_arrow_down_black_24dp, order = 5,
        title = R.string.arrow_down,
        group = -2,
        showAsAction = Action.ShowAsAction.ALWAYS
    )
    private fun ArrowDown() {
        if (cursor == -1) {
            cursor = 0
        }

        moveCursorDown()
    }

    @Action(
        icon = R.drawable.ic_arrow_left_black_24dp, order = 6,
        title = R.string.arrow_left,
        group = -2,
        showAsAction = Action.ShowAsAction.ALWAYS
    )
    private fun ArrowLeft() {
        if (cursor == -1) {
            cursor = 0
        }

        moveCursorLeft()
    }

    @Action(
        icon = R.drawable.ic_arrow_right_black_24dp,
        title = R.string.arrow_right,
        order = 7,
        group = -2,
        showAsAction = Action.ShowAsAction.ALWAYS
    )
    private fun ArrowRight() {
        if (cursor == -1) {
            cursor = 0
        }

        moveCursorRight()

    }

    @Action(
        title = R.string.jump_to_line, showAsAction = Action.ShowAsAction.NEVER
    )
    private fun JumpTo() {

        // Each bottom bar is built on first use and then reused.
        if (jumpBar == null) {
            jumpBar = JumpBar(context, this)
        }

        showBottom(jumpBar!!)
    }

    @Action(
        title = R.string.find,
        showAsAction = Action.ShowAsAction.NEVER,
        shortcut = 'f'
    )

    private fun Find() {

        if (findBar == null) {
            findBar = FindBar(context, this)
        }

        showBottom(findBar!!)
    }

    @Action(
        title = R.string.find_and_replace,
        showAsAction = Action.ShowAsAction.NEVER
    )
    private fun FindAndReplace() {

        if (findAndReplaceBar == null) {
            findAndReplaceBar = FindAndReplaceBar(context, this)
        }

        showBottom(findAndReplaceBar!!)
    }
}
