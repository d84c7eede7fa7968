/*
 * Shows a folder listing in a window and lets the user browse folders, select entries and start
 * file operations on them. init builds the FileList, wires its click callbacks back to this window
 * and opens the folder kept in backupNode or a default one. Clicks and long clicks move the action
 * bar between mode bits that track whether nothing, one or several entries are selected, and the
 * annotated action methods act on that selection. A search runs SearchTask on its own thread and
 * sends matches back through onNodeFound and Clock.runLater. Fields marked @Transient are rebuilt
 * in init, so init must run before anything touches fileList or preferences.
 */
package com.daltalin.filemanager

import android.text.Selection
import android.widget.EditText
import android.widget.PopupMenu
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.ConfirmationDialog
import com.daltalin.app.ui.Dialog
import com.daltalin.app.ui.Window
import com.daltalin.app.ui.WindowManager
import com.daltalin.settings.Setting
import com.daltalin.tree.NodeView
import com.daltalin.ui.Action
import com.daltalin.ui.Action.ShowAsAction
import com.daltalin.ui.ActionMenu
import com.daltalin.utils.Build
import com.qamar.terminal.R
import java.io.File
import unnamed.ActionScanner
import unnamed.Clock
import unnamed.FileUtils
import unnamed.Node
import unnamed.PrefStore

class FileWindow: Window(), ConfirmationDialog.OnConfirmedListener, FileManager.OnFileOperationFinishedListener, FileManager.OnNodeFoundListener, NodeView.OnNodeClickListener, NodeView.OnNodeLongClickListener {
    companion object {
        private const val serialVersionUID = 5L
    }
    init {
        println()
        println()
        println()
    }
    @Transient
    private lateinit var preferences: PrefStore
    @Transient
    private lateinit var fileList: FileList
    /**
     * Not transient, so it survives serialization; onSerialize fills it and init navigates back to
     * it.
     */
    private var backupNode: FileNode? = null
    @Transient
    private var searchBar: SearchBar? = null
    @Transient
    private var searchThread: Thread? = null
    internal fun navigateTo(node: Node) {
        // Stop a running search before showing another folder
        if (actionBar.mode and 8 != 0) {
            // The interrupt surfaces as InterruptedException inside SearchTask, which swallows it
            // and ends the search.
            searchThread!!.interrupt()
            enableProgressBar(false)
        }
        // Setting the whole mode to 1 drops every other bit, including the search bit 8 and the
        // selection bits.
        actionBar.mode = 1
        fileList.setNode(node)
    }

    private val currentNode: Node
        get() = fileList.parentNode
    /**
     * Null whenever the shown parent is not a PathNode; the setter needs a non-null file and
     * navigates to it.
     */
    var file: File?
        get() {
            val pathNode = fileList.parentNode as? PathNode ?: return null
            return pathNode.file
        }
        set(value) {
            navigateTo(FileNode(value!!))
        }

    /**
     * Counts selected entries by kind, e.g. 2 files and 1 folder give "2 files and 1 folder.", 3
     * folders alone give " 3 folders." with a leading space, and an empty selection gives ".".
     */
    private val selectionSummary: String
        get() {
            var files = 0
            var folders = 0
            var result: String = ""
            for (node in fileList.getSelectedNodes()) {
                if (node.isDirectory) {
                    ++folders
                } else {
                    ++files
                }
            }
            if (files > 0) {
                result += files.toString()
                if (files == 1) {
                    result += " file"
                } else {
                    result += " files"
                }
            }
            if (folders > 0) {
                if (files > 0) {
                    result += " and"
                }
                result += " $folders"
                if (folders == 1) {
                    result += " folder"
                } else {
                    result += " folders"
                }
            }
            result += "."
            return result
        }

    // The stored value is kept, but the window always shows the folder icon
    override var icon: Int = 0
        get() = R.drawable.ic_folder_black_24dp
    override val preferredSlot: WindowManager.SlotId
        get() {
            // Always asks for the left slot.
            return WindowManager.SlotId.SLOT_LEFT
        }

    override fun init() {
        title = "File manager"
        // fileList must exist before navigateTo, which reads actionBar and calls fileList.setNode.
        fileList = FileList(this)
        fileList.setOnNodeClickListener(this)
        fileList.setOnNodeLongClickListener(this)
        setContent(fileList)
        preferences = PrefStore(context, "application")
        // Uses the folder saved by onSerialize when there is one, otherwise the default node from
        // FileUtils.
        navigateTo(backupNode ?: FileUtils.defaultNode())
        setDefaultBottom(-2)
    }

    override fun onVisible() {
        val node = currentNode
        if (node is FileNode) {
            // Only FileNode locations are stored; other node kinds leave the saved path unchanged.
            preferences.putString("com.qamar.filemanager.key.current_file", node.path)
            preferences.save()
        }
    }

    override fun onSerialize() {
        super.onSerialize()
        val node = currentNode
        // A non-FileNode location keeps the earlier backupNode rather than clearing it.
        if (node is FileNode) {
            backupNode = node
        }
    }

    fun open(file: File) {
        // The file setter navigates first, then open() shows the window.
        this.file = file
        open()
    }

    fun refresh() {
        fileList.refresh()
    }

    override fun onNodeClick(view: NodeView) {
        val node = view.node
        // While either selection bit (2 or 4) is set, a tap toggles selection just as a long press
        // does.
        if (actionBar.mode and 6 != 0) {
            onNodeLongClick(view)
        } else if ((node as? PathNode)?.isOpenable() == true) {
            navigateTo(node)
        } else if ((node as? PathNode)?.isFile() == true) {
            // Plain files are handed to the FileManager service instead of being navigated into.
            context.getService(FileManager::class.java).open(node.file)
        }
    }

    /**
     * Example: a long press on A in normal mode swaps bit 1 for 2 and selects A; pressing A again
     * calls Done; pressing B instead swaps 2 for 4 and selects B too.
     */
    override fun onNodeLongClick(view: NodeView) {
        val node = view.node as? PathNode ?: return
        // The back entry can never be selected.
        if (node == fileList.backNode) {
            return
        }
        if (actionBar.mode and 2 != 0) {
            if (fileList.isSelected(node)) {
                Done()
                return
            }
            actionBar.removeMode(2)
            actionBar.addMode(4)
            fileList.selectNode(view.node)
        } else if (actionBar.mode and 4 != 0) {
            if (fileList.isSelected(view.node)) {
                fileList.deselectNode(view.node)
                // Falling back to one selected entry returns the bar from bit 4 to bit 2.
                if (fileList.selectedNodesSize == 1) {
                    actionBar.addMode(2)
                    actionBar.removeMode(4)
                }
            } else {
                fileList.selectNode(node)
            }
        } else {
            actionBar.removeMode(1)
            actionBar.addMode(2)
            fileList.selectNode(view.node)
        }
    }

    @Action(id = R.id.action_new, icon = R.drawable.ic_add_white_24dp, title = R.string.new_, showAsAction = ShowAsAction.ALWAYS, order = 1)
    private fun New() {
        val menu = ActionMenu(context)
        // Collects annotated actions from this window and from every service, so services can add
        // entries under the new button.
        ActionScanner.addActionsTo(context, this, menu)
        for (service in context.services) {
            ActionScanner.addActionsTo(context, service, menu)
        }
        val popupMenu = PopupMenu(context, actionBar.getActionViewById(R.id.action_new))
        // Only actions whose parent is R.id.action_new, such as NewFile and NewFolder, go into the
        // popup anchored on the new button.
        menu.populatePopupMenu(popupMenu, R.id.action_new)
        popupMenu.show()
    }

    @Action(title = R.string.new_file, order = 1, parent = R.id.action_new)
    private fun NewFile() {
        // Needs a PathNode location; virtual lists such as search results give a null file.
        val file = file
        if (file != null) {
            val dialog = NewFileDialog(context)
            dialog.setOnFileOperationFinishedListener(this)
            dialog.setPath(file.path)
            dialog.open()
        } else {
            Clock.toast(context, "Can't create a file here")
        }
    }

    @Action(title = R.string.new_folder, order = 2, parent = R.id.action_new)
    private fun NewFolder() {
        val file = file
        if (file != null) {
            val dialog = NewFileDialog(context)
            dialog.setOnFileOperationFinishedListener(this)
            dialog.setPath(file.path)
            dialog.setMode(NewFileDialog.FOLDER_MODE)
            dialog.open()
        } else {
            Clock.toast(context, "Can't create a folder here")
        }
    }

    @Action(icon = R.drawable.ic_home_white_24dp, title = R.string.home, showAsAction = ShowAsAction.ALWAYS, order = 2)
    @Build(packages = ["com.qamar.ide", "com.daltalin.ide", "com.qamar.terminal", "com.qamar.ide.java", "com.daltalin.ide.c"])
    private fun Home() {
        // Throws if AppContext.userHome is null.
        navigateTo(PathNode.create(AppContext.userHome!!))
    }

    @Action(icon = R.drawable.ic_storage_black_24dp, title = R.string.storage, showAsAction = ShowAsAction.ALWAYS, order = 3)
    private fun Storage() {
        navigateTo(PathNode.create(FileManager.getStorage()))
    }

    @Action(icon = R.drawable.ic_arrow_back_black_24dp, title = R.string.back, showAsAction = ShowAsAction.NEVER, order = 4)
    private fun Back() {
        // popBackNode yields null when there is nowhere to go back to, and then nothing happens.
        val node = fileList.popBackNode()
        if (node != null) {
            navigateTo(node)
        }
    }

    @Action(icon = R.drawable.ic_refresh_black_24dp, title = R.string.refresh, showAsAction = ShowAsAction.NEVER, order = 5)
    private fun Refresh() {
        fileList.refresh()
    }

    @Action(title = R.string.search, showAsAction = ShowAsAction.NEVER, order = 6)
    private fun Search() {
        // The search bar is created once and reused; toggleBottom shows or hides it.
        var searchBar = searchBar
        if (searchBar == null) {
            searchBar = SearchBar(context, this)
            this.searchBar = searchBar
        }
        toggleBottom(searchBar)
    }

    fun search(regex: String) {
        // Mode 9 sets bit 1 and the search bit 8 that navigateTo and onNodeFound check.
        actionBar.mode = 9
        var node = fileList.parentNode
        if (node !is PathNode) {
            // When the list shows no PathNode, the search starts from the latest history entry
            // instead.
            node = fileList.history.peek()
        }
        if (node !is PathNode) {
            Clock.toast(context, "Can't search here")
            return
        }
        // Stops an earlier search and clears the list first, so it holds only the matches this
        // search thread adds through onNodeFound.
        searchThread?.interrupt()
        fileList.clearNodes()
        enableProgressBar(true)
        val thread = Thread(SearchTask(this, regex, node))
        thread.start()
        searchThread = thread
    }

    /**
     * Called from the search thread. The list change is handed to Clock.runLater instead of being
     * made on that thread, and is dropped once another search or folder took the list.
     */
    override fun onNodeFound(node: PathNode) {
        // Read now, on the search thread, because the lambda later runs elsewhere and needs to
        // know which thread found the node.
        val thread = Thread.currentThread()
        Clock.runLater { if (thread === searchThread && actionBar.mode and 8 != 0) fileList.addNode(node) }
    }

    @Action(title = R.string.go_to, showAsAction = ShowAsAction.NEVER, order = 7)
    private fun GoTo() {
        // The last path that led somewhere is offered again, with the cursor placed at its end.
        val savedPath = preferences.getString("com.qamar.filemanager.key.goto", null)
        val editText = EditText(context)
        editText.setSingleLine(true)
        if (savedPath != null && !savedPath.isBlank()) {
            editText.setText(savedPath)
            Selection.setSelection(editText.getEditableText(), savedPath.length)
        }
        val dialog = Dialog(context)
        dialog.title = "Go to..."
        dialog.setContent(editText)
        dialog.setPositiveButtonText("Go")
        dialog.setOnPositiveButtonClickListener {
                val path = editText.getText().toString()
                // The dialog stays open on a blank or missing path, so the user can correct it.
                if (path.isBlank()) {
                    Clock.toast(context, "Enter a path")
                } else {
                    val file = File(path)
                    if (!file.exists()) {
                        Clock.toast(context, "Entered path doesn't exist")
                    } else {
                        dialog.close()
                        this.file = file
                        // The path is stored only after navigation succeeded.
                        preferences.putString("com.qamar.filemanager.key.goto", path)
                        preferences.save()
                    }
                }
            }
        dialog.open()
    }

    @Action(icon = R.drawable.ic_select_all_black_24dp, title = R.string.select_all, showAsAction = ShowAsAction.ALWAYS, mode = 6, order = 1)
    private fun SelectAll() {
        // Tapping again when everything is already selected ends selection.
        if (!fileList.isAllSelected) {
            actionBar.removeMode(2)
            actionBar.addMode(4)
            fileList.selectAll()
        } else {
            Done()
        }
    }

    @Action(icon = R.drawable.ic_done_black_24dp, title = R.string.done, showAsAction = ShowAsAction.ALWAYS, mode = 6, order = 2)
    private fun Done() {
        // Clearing both bits 2 and 4 (mask 6) and restoring bit 1 returns to normal browsing.
        fileList.clearSelection()
        actionBar.removeMode(6)
        actionBar.addMode(1)
    }

    @Action(icon = R.drawable.ic_edit_black_24dp, title = R.string.edit, showAsAction = ShowAsAction.ALWAYS, mode = 6, order = 3)
    private fun Edit() {
        // Opens one edit dialog per selected FileNode; other node kinds are skipped.
        for (node in fileList.getSelectedNodes()) {
            if (node is FileNode) {
                val dialog = EditFileDialog(context)
                dialog.setOnFileOperationFinishedListener(this)
                dialog.open(node.file)
            }
        }
        Done()
    }

    @Action(icon = R.drawable.ic_file_copy_black_24dp, title = R.string.copy, showAsAction = ShowAsAction.ALWAYS, mode = 6, order = 4)
    private fun Copy() {
        val dialog = FileDialog(context)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.title = "Paste"
        dialog.setPositiveButtonText("Paste")
        dialog.setOnFileSelectedListener { folder ->
                performOperation(folder, 1)
                true
            }
        dialog.open(currentNode)
    }

    @Action(icon = R.drawable.ic_cut_black_24dp, title = R.string.cut, showAsAction = ShowAsAction.ALWAYS, mode = 6, order = 5)
    private fun Cut() {
        val dialog = FileDialog(context)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.title = "Paste"
        dialog.setPositiveButtonText("Paste")
        dialog.setOnFileSelectedListener { folder ->
                performOperation(folder, 2)
                true
            }
        dialog.open(currentNode)
    }

    // type 1 copies, type 2 moves the selected nodes into destination
    private fun performOperation(destination: File, type: Int) {
        val operation = FileOperation(context)
        // The selection is copied into the operation before Done clears it, so this order must
        // stay.
        operation.nodes.addAll(fileList.getSelectedNodes())
        operation.destination = destination
        operation.finishedListener = this
        // Any other type leaves operation.type unchanged.
        if (type == 1) {
            operation.type = 1
        } else if (type == 2) {
            operation.type = 2
        }
        operation.start()
        Done()
    }

    @Action(icon = R.drawable.ic_delete_black_24dp, title = R.string.delete, showAsAction = ShowAsAction.ALWAYS, mode = 6, order = 6)
    private fun Delete() {
        val dialog = ConfirmationDialog(context)
        dialog.setOnConfirmedListener(this)
        // For example the message reads "Are you sure you want to delete 2 files and 1 folder.";
        // deletion itself waits for onConfirmed.
        dialog.setMessage("Are you sure you want to delete " + selectionSummary)
        dialog.setPositiveButtonText("Yes")
        dialog.setNegativeButtonText("No")
        dialog.open()
    }

    override fun onConfirmed() {
        val operation = FileOperation(context)
        operation.nodes.addAll(fileList.getSelectedNodes())
        operation.finishedListener = this
        // Type 3 is the deletion started once the dialog is confirmed.
        operation.type = 3
        operation.start()
        Done()
    }

    @Setting(category = "File manager", defaultBoolean = false)
    fun setShowHiddenFiles(show: Boolean) {
        // Skips the refresh when the flag already has the wanted value; the flag lives in
        // FileManager, not in this window.
        if (FileManager.getShowHidden() == show) {
            return
        }
        FileManager.setShowHidden(show)
        fileList.refresh()
    }

    /**
     * Operations started here report back to this listener, but it does nothing on finish, so the
     * list is not refreshed here.
     */
    override fun onFileOperationFinished() {
    }

    /**
     * Runs FileManager.findNodes on a background thread, with window receiving each match through
     * onNodeFound. An interrupt is caught so the cleanup below still runs, and the progress bar is
     * hidden only if this thread is still the window's current search.
     */
    private class SearchTask(private val window: FileWindow, private val regex: String, private val node: PathNode)
        : Runnable {
            override fun run() {
                try {
                    FileManager.findNodes(regex, node, window)
                } catch (e: InterruptedException) {
                }
                val thread = Thread.currentThread()
                Clock.runLater { if (thread === window.searchThread) window.enableProgressBar(false) }
            }

        }
}
