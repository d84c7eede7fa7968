/*
 * Runs the app's file manager module. On creation it listens for media mount, unmount and removal
 * broadcasts and passes them to the registered storage listeners until the app context is
 * destroyed. It also registers a Glide loader so that thumbnails can be loaded for PathNodes.
 * open() sends folders to the single FileWindow, which is created on demand, and sends files to a
 * viewer; currentFolder reads that window's folder or a saved preference. The companion holds
 * stateless file helpers together with the shared showHidden flag and the conflict mode bits.
 */
package com.daltalin.filemanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.daltalin.app.core.AppActivity
import com.daltalin.app.core.AppContext
import com.daltalin.ui.Action
import com.qamar.terminal.R
import java.io.File
import java.io.InputStream
import unnamed.BaseModule
import unnamed.Clock
import unnamed.FileUtils
import unnamed.PrefStore

/**
 * The file manager module: opens files and folders, hands out content URIs for files, tells the
 * lists about storage changes, and holds the file helpers of the app.
 */
class FileManager(context: AppContext) : BaseModule(context), AppActivity.OnDestroyListener {

    interface OnFileOperationFinishedListener {
        fun onFileOperationFinished()
    }

    interface OnNodeFoundListener {
        fun onNodeFound(node: PathNode)
    }

    interface OnStorageChangeListener {
        fun updateSdCardAction()
    }

    /**
     * The mode bits are the companion's overwriteMode, skipMode and renameMode, which are distinct
     * powers of two.
     */
    interface OnFileConflictListener {
        /** Returns the conflict mode bits to apply to src. */
        fun onFileConflict(src: PathNode, dest: File): Int
    }

    override val windowClasses: List<Class<*>> = listOf(FileWindow::class.java)

    /**
     * The list is private and only grows: storage listeners are added and never removed.
     */
    private val storageListeners = ArrayList<OnStorageChangeListener>()

    private val storageReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            storageListeners.forEach { it.updateSdCardAction() }
        }
    }

    init {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        filter.addAction(Intent.ACTION_MEDIA_REMOVED)
        // Media broadcasts carry a file: URI of the volume, and a filter without a data scheme
        // would not match them.
        filter.addDataScheme("file")
        context.registerReceiver(storageReceiver, filter)
        // This registration has the context call onDestroy, which unregisters the receiver.
        context.addDestroyListener(this)
        // Thumbnails: Glide loads a PathNode through its file.
        Glide.get(context).registry.prepend(PathNode::class.java, InputStream::class.java, PathNodeLoader.Factory())
    }

    override fun onDestroy() {
        context.unregisterReceiver(storageReceiver)
    }

    /** The folder the file manager shows, else the one it showed last, else the storage. */
    val currentFolder: File
        get() = context.getWindow(FileWindow::class.java)?.file
                ?: File(PrefStore(context, "application").getString(KEY_CURRENT_FILE, getStoragePath()))

    val currentDirectory: File
        get() = currentFolder

    fun addStorageListener(listener: OnStorageChangeListener) {
        storageListeners.add(listener)
    }

    /**
     * Shows a folder in the file manager; a file goes to the window that views it, else to an app
     * that does.
     */
    fun open(file: File) = Clock.runOnMain {
        // A file goes to resolveReceiver first. An ACTION_VIEW intent with a file: URI is
        // dispatched only when that returns null, and the toast appears only when the dispatch
        // also returns null.
        if (file.isDirectory) {
            window().open(file)
        } else if (context.resolveReceiver(Intent.ACTION_VIEW, file) == null &&
                context.intentManager.dispatch(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)), true) == null) {
            Clock.toast(context, "No app can open " + file.name)
        }
    }

    fun openFile(file: File) = open(file)

    /** A content:// URI through the manifest's FileProvider, for sharing the file with other apps. */
    fun getUriForFile(file: File): Uri = FileProvider.getUriForFile(context, AUTHORITY, file)

    /**
     * Reuses the open FileWindow, or else creates one and initialises it with the context.
     */
    private fun window(): FileWindow =
            context.getWindow(FileWindow::class.java) ?: FileWindow().also { it.init(context) }

    @Action(id = R.id.action_show_file_manager, title = R.string.file_manager, parent = R.id.action_group_show)
    private fun Show() {
        window().open()
    }

    companion object {
        /**
         * Each mode is its own bit, and a conflict listener returns one of these values.
         */
        const val overwriteMode = 1
        const val skipMode = 2
        const val renameMode = 4

        /**
         * This must equal the authority of the FileProvider declared in the manifest. FileProvider
         * throws IllegalArgumentException for a file outside its configured paths.
         */
        private const val AUTHORITY = "com.qamar.terminal.fileprovider"
        private const val KEY_CURRENT_FILE = "com.qamar.filemanager.key.current_file"

        /**
         * The flag lives in the companion, so one setting applies to every window and search in
         * the process.
         */
        private var showHidden = false

        fun overwriteAction() = overwriteMode

        /** A folder onto a folder: its content is copied into the existing one. */
        fun mergeAction() = overwriteMode

        fun renameAction() = renameMode

        fun skipAction() = skipMode

        fun getShowHidden() = showHidden

        fun setShowHidden(show: Boolean) {
            showHidden = show
        }

        fun getStoragePath(): String = Environment.getExternalStorageDirectory().path

        fun getStorage() = getStoragePath()

        /** Calls listener with each node below node whose name the regex matches. */
        fun findNodes(regex: String, node: PathNode, listener: OnNodeFoundListener) =
                findNodes(Regex(regex), node, listener)

        /**
         * Walks depth-first on the caller's thread. Thread.interrupted() clears the flag, and the
         * InterruptedException ends the whole walk, so interrupting the thread stops a search. A
         * hidden folder is skipped together with everything inside it. containsMatchIn finds the
         * regex anywhere in the name: "txt" matches "notes.txt.bak".
         */
        private fun findNodes(regex: Regex, node: PathNode, listener: OnNodeFoundListener) {
            for (child in node.children) {
                if (Thread.interrupted()) throw InterruptedException()
                if (!showHidden && FileUtils.isHidden(child)) continue
                if (regex.containsMatchIn(child.name)) listener.onNodeFound(child)
                if (child.isDirectory) findNodes(regex, child, listener)
            }
        }

        /** dest, or the first of "name (1).ext", "name (2).ext"… beside it that doesn't exist. */
        fun uniqueFile(dest: File): File {
            // For example, "report.pdf" gives "report (1).pdf", then "report (2).pdf", and
            // "a.tar.gz" gives "a.tar (1).gz". For ".bashrc" the dot at index 0 is not treated as
            // an extension, giving ".bashrc (1)". Each candidate is built from the original name,
            // so the numbers don't pile up.
            val dot = dest.name.lastIndexOf('.')
            val base = if (dot > 0) dest.name.substring(0, dot) else dest.name
            val ext = if (dot > 0) dest.name.substring(dot) else ""
            var file = dest
            var i = 1
            while (file.exists()) file = File(dest.parentFile, "$base (${i++})$ext")
            return file
        }

        /** The bytes of the file, or of all files below a folder. */
        fun sizeOf(file: File): Long = file.walk().filter { it.isFile }.sumOf { it.length() }

        /** The part of the name after its last '.', "" when there is none. */
        fun extensionOf(name: String): String = name.substringAfterLast('.', "")

        /**
         * "a.tar.gz" gives "gz", "Makefile" gives "", and ".bashrc" gives "bashrc", unlike
         * uniqueFile, which keeps a leading dot with the name.
         */
        fun extensionOf(file: File) = extensionOf(file.name)

        fun getFileExtension(file: File) = extensionOf(file.name)

        fun getExtension(name: String) = extensionOf(name)

        /**
         * A URI without a last path segment gives "".
         */
        fun getExtension(uri: Uri) = extensionOf(uri.lastPathSegment ?: "")

        fun deleteRecursively(dir: File) {
            dir.deleteRecursively()
        }

        /** Moves src to dest, which may be an empty folder. */
        fun move(src: File, dest: File) {
            // An empty destination folder is removed first so that renameTo can take its place. If
            // renameTo fails, for example across file systems, the tree is copied with overwriting
            // and the source is deleted. If copying throws, the exception leaves before the
            // delete, so the source stays.
            if (dest.isDirectory && dest.list().isNullOrEmpty()) dest.delete()
            if (!src.renameTo(dest)) {
                src.copyRecursively(dest, true)
                src.deleteRecursively()
            }
        }

        /** Deletes everything in the folder, leaving it empty. */
        fun clear(dir: File) {
            // listFiles() is null for a path that is not a readable folder, and then nothing
            // happens.
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }
}
