/*
 * Shows the children of one node as a selectable list and keeps the view in step with the disk.
 * Hidden entries are left out unless the FileManager allows them. Each setNode call moves the
 * single NodeFileObserver to the new folder, or for other node types to the nearest FileNode
 * ancestor, and every event it reports triggers refresh. An unreadable folder may first need the
 * storage permission, and granting it repeats setNode; a readable FileNode path is saved under the
 * same current_file key that FileDialog reads. The sd card toolbar action is added in init, and
 * updateSdCardAction removes or reactivates it depending on whether FileUtils.findSdCard finds a
 * card.
 */
package com.daltalin.filemanager

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import com.daltalin.app.ui.Window
import com.daltalin.tree.NodeList
import com.daltalin.ui.Action
import com.daltalin.ui.ActionBar
import com.qamar.terminal.R
import java.io.File
import unnamed.ActionScanner
import unnamed.FileUtils
import unnamed.LazyRunner
import unnamed.Node
import unnamed.NodeFilter
import unnamed.NodeListAdapter
import unnamed.PrefStore

/**
 * A list that displays the content of a file system.
 */
class FileList(window: Window) : NodeList(window), FileManager.OnStorageChangeListener
{
    // Null when the current node has no FileNode on its parent chain.
    private var observer: NodeFileObserver? = null

    // Uses the same store name and key as FileDialog, so both share the remembered directory.
    private val preferences: PrefStore = PrefStore(context, "application")

    /**
     * A [FileObserver] implementation to detect
     * file system changes and update the view accordingly.
     */
    private inner class NodeFileObserver : FileObserver
    {
        /**
         * Creates a new observer for the provided node.
         */
        constructor(node: FileNode) : super(node.file)

        // Access and open events also refresh, so even reading a file in the watched folder
        // redraws the list.
        override fun onAccess(file: File)
        {
            this@FileList.refresh()
        }

        override fun onModify(file: File)
        {
            this@FileList.refresh()
        }

        override fun onAttrib(file: File)
        {
            this@FileList.refresh()
        }

        override fun onCloseWrite(file: File)
        {
            this@FileList.refresh()
        }

        override fun onCloseNoWrite(file: File)
        {
            this@FileList.refresh()
        }

        override fun onOpen(file: File)
        {
            this@FileList.refresh()
        }
    }

    init
    {
        adapter = NodeListAdapter(this)
        filter = object : NodeFilter()
        {
            override fun accept(node: Node): Boolean
            {
                // Hidden nodes stay out of the list unless the FileManager is set to show all.
                return FileManager.getShowHidden() || !FileUtils.isHidden(node)
            }
        }
        val actionBar: ActionBar = window.actionBar
        // Looks up the SdCard method below by its action id.
        actionBar.addAction(ActionScanner.findActionById(context, this, R.id.action_sd_card))
        // The action is always added but starts hidden when no sd card is found at creation.
        if (FileUtils.findSdCard() == null)
        {
            actionBar.deleteActionById(R.id.action_sd_card)
        }
        // Registers with FileManager so that storage changes reach this list.
        appContext.getService(FileManager::class.java).addStorageListener(this)
    }

    // Casts each node from the base selection to PathNode, so any other node type throws; a new
    // list is built on every call.
    override fun getSelectedNodes(): Collection<PathNode>
    {
        val nodes = super.getSelectedNodes()
        val l = ArrayList<PathNode>(nodes.size)
        for (n in nodes)
        {
            l.add(n as PathNode)
        }
        return l
    }

    // Builds the node with PathNode.create and sends it through the same setNode as any other
    // navigation.
    fun openPath(path: String)
    {
        setNode(PathNode.create(path))
    }

    override fun setNode(node: Node)
    {
        // Only one directory is watched at a time: the old observer stops before a new one starts.
        super.setNode(node)
        if (observer != null)
        {
            observer!!.stopWatching()
            observer = null
        }
        if (node is FileNode)
        {
            // super.setNode has already run, so an unreadable folder is shown but not watched or
            // saved. Without the permission it is requested, and a grant calls setNode again with
            // the same node.
            if (!node.isReadable)
            {
                // When the permission is already held, the folder is unreadable for another
                // reason, so only a toast appears.
                if (!appContext.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    appContext.requestPermission(permission = Manifest.permission.WRITE_EXTERNAL_STORAGE, callback = { i: Int ->
                        if (i == PackageManager.PERMISSION_GRANTED)
                        {
                            setNode(node)
                        }
                        else
                        {
                            LazyRunner.showToast(context, "You can't access your files without granting this app the permission to access files")
                        }
                    })
                }
                else
                {
                    LazyRunner.showToast(context, "Not readable")
                }
                return
            }
            // Only readable FileNode folders are saved, so the next dialog never starts in one it
            // could not list.
            preferences.putString("com.qamar.filemanager.key.current_file", node.path)
            preferences.save()
            observer = NodeFileObserver(node)
            observer!!.startWatching()
        }
        else
        {
            // Watch the closest enclosing directory on disk
            var n: Node? = node.parent
            // Walks up parent links until the first FileNode; when none exists the loop ends with
            // null and nothing is watched.
            while (n != null)
            {
                if (n is FileNode)
                {
                    break
                }
                n = n.parent
            }
            if (n is FileNode)
            {
                observer = NodeFileObserver(n)
                observer!!.startWatching()
            }
        }
    }

    // Shows the selection bar only while something is selected, with a count of files and folders.
    override fun updateSelectionText()
    {
        if (getSelectedNodes().size > 0)
        {
            selectionsView.visibility = View.VISIBLE
            val b = StringBuilder()
            var files = 0
            var folders = 0
            for (n in getSelectedNodes())
            {
                if (n.isDirectory) folders++ else files++
            }
            if (files > 0)
            {
                if (files == 1)
                {
                    b.append(" 1 file,")
                }
                else
                {
                    b.append(" " + files + " files,")
                }
            }
            if (folders > 0)
            {
                if (folders == 1)
                {
                    b.append(" 1 folder,")
                }
                else
                {
                    b.append(" " + folders + " folders,")
                }
            }
            // Each part is written as " N noun,", so the leading space and the trailing comma are
            // removed here: " 2 files, 1 folder," becomes "2 files, 1 folder selected". At least
            // one count is nonzero, so both deletes are in range.
            b.deleteCharAt(0)
            b.deleteCharAt(b.length - 1)
            b.append(" selected")
            selectionsView.text = b
        }
        else
        {
            selectionsView.visibility = View.GONE
        }
    }

    // Checks for a card on each call, deleting the action when none is found and calling
    // activateAction on the menu when one is.
    override fun updateSdCardAction()
    {
        val actionBar: ActionBar = window.actionBar
        if (FileUtils.findSdCard() == null)
        {
            actionBar.deleteActionById(R.id.action_sd_card)
        }
        else
        {
            actionBar.menu.activateAction(R.id.action_sd_card)
        }
    }

    /**
     * Action used to give immediate access to the sd card.
     */
    @Action(order = 3, id = R.id.action_sd_card, icon = R.drawable.ic_sd_card_black_24dp, title = R.string.sd_card)
    private fun SdCard()
    {
        // The card is looked up again on click because it can be removed after the action was
        // shown; a missing card also takes the action away.
        val sdCard: Node? = FileUtils.findSdCard()
        if (sdCard != null)
        {
            // The file manager opens it as its other folders, stopping a running search.
            if (window is FileWindow) window.navigateTo(sdCard) else setNode(sdCard)
        }
        else
        {
            LazyRunner.showToast(context, "Sd card removed")
            window.actionBar.deleteActionById(R.id.action_sd_card)
        }
    }
}
