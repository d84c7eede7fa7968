/*
 * Presents a directory browser inside a dialog and turns the user's choice into an opened file, a
 * path handed to a listener, or a newly created file. A FileList shows the current node, and
 * clicks come back through onNodeClick, which either enters openable nodes or records one
 * selectedNode. onPositiveButtonClicked then acts on that selection according to mode, so setMode
 * must be called after construction to switch away from opening. The last confirmed directory is
 * stored in a PrefStore under the current_file key, and the constructor reads it back as the
 * starting folder. Action-annotated methods add toolbar entries for creating files or folders and
 * jumping to home or storage.
 */
package com.daltalin.filemanager

import android.text.Editable
import android.text.Selection
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Dialog
import com.daltalin.tree.NodeView
import com.daltalin.ui.Action
import com.daltalin.ui.ActionMenu
import com.daltalin.utils.Build
import com.qamar.terminal.R
import java.io.File
import unnamed.ActionScanner
import unnamed.LazyRunner
import unnamed.Node
import unnamed.PrefStore

/**
 * A dialog which let the user open and save files.
 *
 * This dialog displays the content of the current
 * working directory and interact with the user.
 */
class FileDialog : Dialog, FileManager.OnFileOperationFinishedListener, NodeView.OnNodeClickListener
{
    // Runs when a NewFileDialog started from NewFile or NewFolder finishes, so the new entry
    // appears in the list.
    override fun onFileOperationFinished()
    {
        fileList.refresh()
    }

    interface OnFileSelectedListener
    {
        fun onFileSelected(file: File): Boolean
    }

    // Owns the current node; the node, file and selection properties all read from or write to it.
    private val fileList: FileList

    // Found inside fileList's layout; it is made visible only in SAVE_MODE, where its text becomes
    // the name of the new file on confirm.
    private val nameView: EditText

    // Must be set before confirming in SELECT_MODE, SELECT_FILE_MODE or SAVE_MODE, or
    // onPositiveButtonClicked throws.
    private var onFileSelectedListener: OnFileSelectedListener? = null

    // Holds at most one entry; SAVE_MODE and SELECT_MODE seed it with the current directory, and
    // onNodeClick replaces it with a clicked non-openable node.
    private var selectedNode: PathNode? = null

    private val preferences: PrefStore

    // Holds one of the four mode constants and decides how clicks and the positive button behave.
    private var mode: Int

    // Setting goes through FileList.setNode, which also moves the file watcher and may ask for the
    // storage permission.
    var node: Node
        get()
        {
            return fileList.parentNode
        }
        set(node)
        {
            fileList.setNode(node)
        }

    val file: File?
        get()
        {
            val node: Node? = node
            // Null when the current node is not a PathNode.
            return if (node is PathNode) node.file else null
        }

    var fileName: String
        get()
        {
            return nameView.text.toString()
        }
        set(name)
        {
            nameView.setText(name)
            // The part before the first dot is selected so typing replaces it and keeps the
            // extension: for "*.txt" indexOf gives 1, so only "*" is selected, and for "README"
            // with no dot the whole range 0 to 6 is selected.
            var end: Int
            val text: Editable = nameView.text
            end = text.toString().indexOf('.')
            if (end == -1) end = text.length
            Selection.setSelection(text, 0, end)
            nameView.requestFocus()
        }

    companion object
    {
        private const val serialVersionUID: Long = 0
        // Values accepted by setMode; any other value is still stored, but the title and button
        // text stay as they were.
        const val OPEN_MODE = 0
        const val SAVE_MODE = 1
        const val SELECT_MODE = 2
        const val SELECT_FILE_MODE = 3
    }

    // Besides the title and button text, SAVE_MODE and SELECT_MODE preselect the current
    // directory, so confirming without a click still has a target.
    fun setMode(mode: Int)
    {
        this.mode = mode

        if (mode == OPEN_MODE)
        {
            title = "Open..."
            setPositiveButtonText("Open")
        }
        else if (mode == SAVE_MODE)
        {
            title = "Save as..."
            selectedNode = node as? PathNode
            nameView.visibility = View.VISIBLE
            // Opens the keyboard together with the dialog so the name can be typed at once; the !!
            // requires alertDialog to have a window by now.
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            setPositiveButtonText("Save")
        }
        else if (mode == SELECT_MODE)
        {
            title = "Select..."
            selectedNode = node as? PathNode
            setPositiveButtonText("Select")
        }
        else if (mode == SELECT_FILE_MODE)
        {
            title = "Select..."
            setPositiveButtonText("Select")
        }
    }

    /**
     * Creates a FileDialog with the default working
     * directory and some default configuration.
     */
    constructor(context: AppContext) : super(context)
    {
        // The list is created before nameView is assigned, because the name field is looked up
        // inside the list's layout.
        fileList = FileList(this)
        fileList.setOnNodeClickListener(this)
        setContent(fileList)
        nameView = fileList.findViewById(R.id.file_name)
        mode = OPEN_MODE
        preferences = PrefStore(context, "application")
        enableActionBar()
        // Starts in the directory last saved under the current_file key, falling back to the
        // storage path when nothing has been saved.
        setFile(File(preferences.getString("com.qamar.filemanager.key.current_file", FileManager.getStoragePath())))
        setCancelable(false)
        setMode(OPEN_MODE)
    }

    /**
     * Creates a FileDialog with the provided file
     * as initial working directory.
     */
    constructor(context: AppContext, file: File) : this(context)
    {
        // Runs after the primary constructor, so the given file overrides the remembered
        // directory.
        setFile(file)
    }

    fun setFile(file: File?)
    {
        // A null argument throws at the !! before any node is set.
        node = FileNode(file!!)
    }

    // The folder is set first so the list is filled before the dialog shows.
    fun open(node: Node)
    {
        this.node = node
        open()
    }

    fun open(file: File)
    {
        open(FileNode(file))
    }

    /**
     * Sets a callback for every file selected.
     */
    fun setOnFileSelectedListener(listener: (File) -> Boolean)
    {
        // Wraps the lambda so both overloads store into the same listener field.
        setOnFileSelectedListener(object : OnFileSelectedListener
        {
            override fun onFileSelected(file: File): Boolean
            {
                return listener(file)
            }
        })
    }

    /**
     * Sets a callback for every file selected.
     */
    fun setOnFileSelectedListener(listener: OnFileSelectedListener)
    {
        onFileSelectedListener = listener
    }

    /**
     * Pre-fills the file name with a wildcard for the provided file extension.
     */
    fun setFileExtension(fileExtension: String)
    {
        // Through the fileName setter, "*.java" gets only "*" selected, so typing a name keeps the
        // extension.
        fileName = "*.$fileExtension"
    }

    // Openable nodes are entered and any selection is dropped; other nodes become the single
    // selection, replacing the previous one. In SELECT_MODE clicks on non-openable nodes are
    // ignored, so only a folder can be confirmed.
    override fun onNodeClick(view: NodeView)
    {
        // The cast throws ClassCastException for a node that is not a PathNode.
        val node = view.node as PathNode
        if (node.isOpenable())
        {
            this.node = node
            if (selectedNode != null)
            {
                fileList.clearSelection()
                selectedNode = null
            }
        }
        else
        {
            if (mode == SELECT_MODE)
            {
                return
            }
            selectedNode?.let{fileList.deselectNode(it)}
            selectedNode = node
            fileList.selectNode(node)
        }
    }

    // Finds the target first: SELECT_MODE takes the current folder, SAVE_MODE creates a file in it
    // named from nameView, and the other modes use the clicked entry. OPEN_MODE then hands it to
    // FileManager, and the other modes ask the listener. Nothing happens when the current node is
    // not a PathNode, or when nothing was clicked in OPEN_MODE or SELECT_FILE_MODE.
    override fun onPositiveButtonClicked()
    {
        val node: PathNode? = node as? PathNode
        if (node != null)
        {
            if (mode == SELECT_MODE)
            {
                selectedNode = node
            }
            else if (mode == SAVE_MODE)
            {
                val name = nameView.text.toString()
                // An existing name is refused rather than overwritten, and the dialog stays open.
                if (node.hasChild(name))
                {
                    Toast.makeText(context, "Name already taken", Toast.LENGTH_LONG).show()
                    return
                }
                // A null result means the file could not be created in this folder.
                val n = node.addFile(name)
                if (n == null)
                {
                    LazyRunner.showToast(context, "Can't create files here")
                    return
                }
                selectedNode = n
            }
            val sel = selectedNode
            if (sel != null)
            {
                if (mode == OPEN_MODE)
                {
                    val manager = context.getService(FileManager::class.java)
                    manager.open(sel.file)
                    // Only a FileNode folder is remembered, so the next dialog starts there.
                    if (node is FileNode)
                    {
                        preferences.putString("com.qamar.filemanager.key.current_file", node.path)
                        preferences.save()
                    }
                    close()
                }
                // These modes require a listener. Returning true accepts the file, saves the
                // directory and closes; false keeps the dialog open for another choice, and a save
                // removes the file it made for it.
                if (mode == SELECT_MODE || mode == SELECT_FILE_MODE || mode == SAVE_MODE)
                {
                    if (onFileSelectedListener == null)
                    {
                        throw IllegalStateException("You have to set an OnFileSelectedListener.")
                    }
                    if (onFileSelectedListener!!.onFileSelected(sel.file))
                    {
                        // In SELECT_MODE this path is the chosen folder itself.
                        preferences.putString("com.qamar.filemanager.key.current_file", node.path)
                        preferences.save()
                        close()
                    }
                    else if (mode == SAVE_MODE)
                    {
                        sel.delete()
                    }
                }
            }
        }
    }

    /**
     * Action used to create a new file or folder.
     */
    @Action(order = 1, showAsAction = Action.ShowAsAction.ALWAYS, id = R.id.action_new, icon = R.drawable.ic_add_white_24dp, title = R.string.new_)
    private fun New()
    {
        // Collects the Action methods of this dialog and of each context service into one menu. It
        // then gives R.id.action_new to populatePopupMenu, the same id that NewFile and NewFolder
        // name as parent, and anchors the popup to that toolbar button.
        val menu: ActionMenu = ActionMenu(context)
        ActionScanner.addActionsTo(context, this, menu)
        for (s in context.services)
        {
            ActionScanner.addActionsTo(context, s, menu)
        }
        val pm: PopupMenu = PopupMenu(context, actionBar.getActionViewById(R.id.action_new))
        menu.populatePopupMenu(pm, R.id.action_new)
        pm.show()
    }

    /**
     * Action for creating a new file.
     */
    @Action(order = 1, title = R.string.file, parent = R.id.action_new)
    private fun NewFile()
    {
        // A PathNode is needed to give NewFileDialog a path; its finish callback refreshes the
        // list through onFileOperationFinished.
        val node: PathNode? = node as? PathNode
        if (node != null)
        {
            val dialog: NewFileDialog = NewFileDialog(context)
            dialog.setOnFileOperationFinishedListener(this)
            dialog.setPath(node.path)
            dialog.open()
        }
        else
        {
            LazyRunner.showToast(context, "Can't create a file here")
        }
    }

    /**
     * Action for creating a new folder.
     */
    @Action(order = 2, title = R.string.folder, parent = R.id.action_new)
    private fun NewFolder()
    {
        val node: PathNode? = node as? PathNode
        if (node != null)
        {
            val dialog: NewFileDialog = NewFileDialog(context)
            dialog.setOnFileOperationFinishedListener(this)
            dialog.setPath(node.path)
            // Same flow as NewFile, with NewFileDialog switched to FOLDER_MODE.
            dialog.setMode(NewFileDialog.FOLDER_MODE)
            dialog.open()
        }
        else
        {
            LazyRunner.showToast(context, "Can't create a folder here")
        }
    }

    /**
     * Action used to give immediate access to the home directory.
     */
    @Action(order = 2, title = R.string.home, showAsAction = Action.ShowAsAction.ALWAYS, icon = R.drawable.ic_home_white_24dp)
    @Build(packages = ["com.qamar.ide", "com.daltalin.ide", "com.qamar.terminal", "com.qamar.ide.java", "com.daltalin.ide.c"])
    private fun Home()
    {
        // Throws when userHome is null. Going through openPath updates the watcher and the saved
        // directory as any navigation does.
        fileList.openPath(AppContext.userHome!!)
    }

    /**
     * Action used to give immediate access to the storage.
     */
    @Action(order = 3, showAsAction = Action.ShowAsAction.ALWAYS, icon = R.drawable.ic_storage_black_24dp, title = R.string.storage)
    private fun Storage()
    {
        // Like Home, this goes through openPath, so the storage folder is watched and remembered
        // once readable.
        fileList.openPath(FileManager.getStoragePath())
    }
}
