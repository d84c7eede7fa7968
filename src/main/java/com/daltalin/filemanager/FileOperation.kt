/*
 * Runs one copy, cut or delete over a queue of source nodes on a background thread and reports its
 * progress. start checks the destination and launches execute. For copy and cut, execute sizes the
 * sources in a separate task while process hands each node to a worker that copies, moves or
 * deletes it and adds finished bytes through onProgress. execute then polls isFinished every half
 * second and shows a dialog or notification until it holds. type, destination and nodes must be
 * set before start, and a conflict with an existing target blocks its worker until
 * onPromptFinished answers the dialog.
 */
package com.daltalin.filemanager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.daltalin.app.core.AppContext
import unnamed.Clock
import unnamed.ProgressDialog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future

class FileOperation(val appContext: AppContext) : FileConflictDialog.OnUserPromptFinishedListener,
    FileManager.OnFileConflictListener, OnProgressListener {
    // 1: copy, 2: cut, 3: delete
    var type = 0
    /**
     * startNanos below is what delays any progress display by half a second; startMillis is only
     * read by other code, if at all.
     */
    val startMillis = System.currentTimeMillis()
    var totalSize: Long = 0L
        private set
    var processedSize: Long = 0L
        private set
    var currentNode: PathNode? = null
    var finishedListener: FileManager.OnFileOperationFinishedListener? = null
    var destination: File? = null
    private var task: Future<Unit>? = null
    /**
     * Futures of the worker blocks. They are added from whichever thread calls process, including
     * worker threads that recurse into directories.
     */
    private val tasks = CopyOnWriteArrayList<Future<Unit>>()
    private val notificationManager =
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var cancelled = false
    private var failed = false
    private var progressDialog: ProgressDialog? = null
    private var notification: FileOperationNotif? = null
    private var conflictDialog: FileConflictDialog? = null
    /**
     * Per-kind conflict answers. One holds the answer for directory-onto-directory pairs and the
     * other for every other pair, each carrying the dialog's flag bits.
     */
    private var dirConflictMode: Int = 0
    private var fileConflictMode: Int = 0
    private var promptResult: Int = 0
    private val conflictLock = Any()
    val nodes = ArrayDeque<PathNode>()
    val startNanos = System.nanoTime()

    init {
        // Notification channels exist only from API 26, so older releases post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notifChannel = NotificationChannel(
                "FileOperation",
                "File Operations",
                NotificationManager.IMPORTANCE_LOW
            )
            notifChannel.description = "Notifies about file operations like copying, cutting or deleting"
            notificationManager.createNotificationChannel(notifChannel)
        }
    }

    /**
     * 0 means the dialog, 1 means the notification. The dialog is used until one exists and stops
     * showing, for example when it is dismissed; after that progress moves to the notification. If
     * the user cancels the notification, the dialog is used again.
     */
    private val progressMode: Int
        get() = if (progressDialog == null || progressDialog!!.isShowing ||
            notification != null && notification!!.isCancelled
        )
            0
        else
            1

    private val isFinished: Boolean get() = when {
        failed || cancelled -> true
        // Once sizing is done, the operation ends when processed bytes reach the total. A delete
        // has no sizing task, so it ends once no node exists any more.
        isTaskDone -> processedSize >= totalSize
        type == 3 || type == 2 -> nodes.none { it.exists() }
        else -> false
    }

    val isTaskDone: Boolean get() = task != null && task!!.isDone

    /**
     * Worked example: totalSize 2000 and processedSize 500 give 2000/100 = 20, then 500/20 =
     * 25.00, which rounds down to 25. Before sizing ends, the result is 0, except for a delete,
     * which jumps from 0 to 100 once no node exists.
     */
    val percent: Int get() = when {
        isTaskDone && totalSize != 0L && processedSize != 0L -> {
            BigDecimal(totalSize).divide(BigDecimal(100))
                .let { BigDecimal(processedSize).divide(it, 2, RoundingMode.DOWN).toInt() }
        }
        type == 3 -> {
            if (nodes.none { it.exists() }) 100 else 0
        }
        else -> 0
    }

    /**
     * Sizing still running leaves no total to compare against. Processed bytes above the total
     * also make the percent meaningless, so both cases show an indeterminate bar.
     */
    val isIndeterminate: Boolean get() = (!isTaskDone && !isFinished) || processedSize > totalSize

    val typeName get() = when(type) {
        1 -> "copy"
        2 -> "cut"
        3 -> "delete"
        else -> throw IllegalStateException("Unknown type")
    }


    fun start() {
        for (node in nodes) {
            // A destination that is a source or lies below it is refused; the test goes by whole
            // path names, so a sibling like "dir2" of "dir" passes.
            if (destination != null && destination!!.startsWith(node.path)) {
                Clock.toast(appContext, "Can't ${typeName} a file inside itself")
                return
            }
        }
        // The whole operation runs off the calling thread, so start returns at once.
        Thread(Runnable { execute() }).start()
    }

    fun cancel() {
        cancelled = true
    }

    private fun execute() {
        if (type == 0)
            throw IllegalStateException("An operation type must be set before I am started")
        // Paired with releaseService at the end of execute, so the service is held for the whole
        // run, including the wait for the display to finish.
        appContext.acquireService()
        // A delete needs no byte total, so task stays null and isTaskDone stays false for it.
        if (type != 3)
            task = Clock.asynchronize { calculateTotalSize() }
        // Is it best to wait before processing? Or to process and start calculating size already?
        if (type == 2) task!!.get()
        try {
            for (n in nodes)
                process(n, File(destination, n.name))
        } catch (e: CanceledException) {
        }

        val lock = Object()
        // The lock is local and never notified, so this only polls progress every 500 ms. The last
        // poll is the one that saw the operation finished, so its end is always shown.
        do {
            synchronized (lock) { lock.wait(500) }
            val finished = isFinished
            showProgress(finished)
        } while (!finished)
        Clock.runOnMain {
            finishedListener?.onFileOperationFinished()
        }
        // Sizing can still be running when the operation ends through failure or cancel. It is
        // interrupted here so it stops walking the tree.
        if (task != null && !task!!.isDone)
            task!!.cancel(true)
        appContext.releaseService()
    }

    private fun calculateTotalSize() {
        for (n in nodes)
            // totalSize grows node by node, so a cancel keeps the partial sum counted so far.
            try { totalSize += sizeOf(n) } catch (e: CanceledException) { return }
    }

    private fun sizeOf(node: PathNode): Long {
        if (cancelled)
            throw CanceledException()
        var size: Long = 0
        if (node.isDirectory) {
            size += node.children.map { sizeOf(it) }.sum()
        } else {
            val dSize = node.size
            // -1 means the size is unknown
            if (dSize != -1L)
                size += dSize
        }
        return size
    }

    /**
     * Worker body shared by every mode. Each non-delete node ends in bytes being added to
     * processedSize, including skipped nodes and nodes whose target is their own path. Without
     * those bytes, processedSize would never reach totalSize and isFinished would stay false. With
     * async false, the body runs on the calling thread.
     */
    private fun process(node: PathNode, dest: File, async: Boolean = true) {
        val func = func@{
            if (cancelled)
                throw CanceledException()
            currentNode = node
            if (type == 3) {
                try {
                    delete(node)
                } catch (e: IOException) {
                    e.printStackTrace()
                    failed = true
                } catch (e: CanceledException) {
                }
                return@func
            }
            var dest = dest
            // A target that does not exist yet is written as with overwrite, without asking.
            var mode = FileManager.overwriteMode
            if (dest.exists())
                mode = onFileConflict(node, dest)
            // Bits are tested in order: skip wins over rename, and rename wins over overwrite. A
            // mode with none of the three bits is refused.
            if (mode and FileManager.skipMode != 0) {
                onProgress(sizeOf(node))
                return@func
            } else if (mode and FileManager.renameMode != 0) {
                // Rename keeps the existing target and writes beside it under a name from
                // uniqueFile.
                dest = FileManager.uniqueFile(dest)
            } else if (mode and FileManager.overwriteMode == 0) {
                throw IllegalArgumentException("Invalid file conflict mode")
            }
            if (node.path == dest.path) {
                onProgress(sizeOf(node))
                return@func
            }
            try {
                when (type) {
                    1 -> copy(node, dest)
                    2 -> move(node, dest)
                    else -> throw IllegalStateException("Unknown operation type")
                }
            } catch (e: IOException) {
                e.printStackTrace()
                failed = true
            } catch (e: CanceledException) {
                // we were the ones that stopped copying
            }
        }
        if (async) tasks.add(Clock.asynchronize(func))
        else func()
    }

    @Throws(IOException::class)
    private fun delete(node: PathNode) {
        // A refused delete marks the whole operation failed through the IOException caught in
        // process.
        if (!node.delete())
            throw IOException("Couldn't delete " + node.path)
    }

    @Throws(IOException::class)
    private fun copy(node: PathNode, dest: File) {
        if (node.isDirectory) {
            if (!dest.exists() && !dest.mkdir())
                throw IOException("Couldn't create a directory at " + dest.path)
            // Children go back through process, so each gets its own conflict check and its own
            // worker.
            for (child in node.children)
                process(child, File(dest, child.name))
        } else {
            val inStream = node.inputStream ?:
                throw IOException("Couldn't open inputstream for $node")
            val outStream = FileOutputStream(dest)
            try { copyStream(inStream, outStream) }
            finally { inStream.close(); outStream.close() }
        }
    }

    @Throws(IOException::class)
    private fun copyStream(inStream: InputStream, outStream: OutputStream) {
        if (cancelled)
            throw CanceledException()
        // Progress is reported per chunk, and a cancel is noticed between chunks. A 10,000-byte
        // file reads as 4096, 4096 and 1808 bytes, giving three onProgress calls.
        val buffer = ByteArray(4096)
        var size = inStream.read(buffer)
        while (size != -1) {
            outStream.write(buffer, 0, size)
            onProgress(size.toLong())
            if (cancelled)
                throw CanceledException()
            size = inStream.read(buffer)
        }
    }

    @Throws(IOException::class)
    private fun move(node: PathNode, dest: File) {
        if (node.isDirectory) {
            if (!dest.exists() && !dest.mkdir())
                throw IOException("Couldn't create a directory at " + dest.path)
            for (child in node.children)
                // Children of a moved directory run synchronously on this thread. The emptiness
                // check below therefore runs only after all of them are done.
                process(child, File(dest, child.name), false)
            // A source directory is removed only when it was emptied. Skipped children keep it,
            // and its children.
            if (!node.hasChildren())
                node.delete()
        } else if (node !is FileNode || !node.renameTo(dest)) {
            // Fall back to copying and deleting when renaming isn't possible
            copy(node, dest)
            node.delete()
        } else {
            // A successful rename moves no bytes through copyStream, so the file's whole length
            // counts as processed at once.
            onProgress(dest.length())
        }
    }

    /**
     * Called by worker threads when processing a file
     */
    @Synchronized
    override fun onProgress(size: Long) {
        // Synchronized on this, like the conflict wait. While a worker waits for an answer, wait
        // releases the monitor, so other workers keep reporting progress.
        processedSize += size
    }

    private fun showProgress(finished: Boolean) {
        Clock.runOnMain {
            if (finished) {
                progressDialog?.dismiss()
                notification?.cancelNotification()
                if (failed) {
                    // No usable space left at the destination is reported as the failure's cause.
                    if (destination != null && destination!!.usableSpace == 0L)
                        Clock.toast(appContext, "Failed: Storage is full")
                    else
                        Clock.toast(appContext, "Failed")
                } else if (cancelled) {
                    Clock.toast(appContext, "Canceled")
                } else {
                    Clock.toast(appContext, "Finished")
                }
                return@runOnMain
            }
            // 500000000 ns is half a second, so short operations end with only the final toast.
            if (System.nanoTime() - startNanos < 500000000) return@runOnMain
            // We can't show a progress dialog and ask for a conflict resolution at the same time
            if (conflictDialog != null && conflictDialog!!.isOpen) return@runOnMain
            if (progressMode == 0) {
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(this)
                    progressDialog!!.show()
                } else {
                    progressDialog!!.update()
                }
            } else if (progressMode == 1) {
                if (notification == null) notification = FileOperationNotif(this)
                notification!!.showNotification()
            } else {
                progressDialog?.dismiss()
                notification?.cancelNotification()
            }
        }
    }

    private fun bothDirectories(node: PathNode, dest: File): Boolean {
        return node.isDirectory && dest.isDirectory
    }

    private fun shouldPrompt(node: PathNode, dest: File): Boolean {
        if (bothDirectories(node, dest)) {
            // With the apply-all flag set for this kind of pair, the saved answer is reused
            // without a dialog.
            if (dirConflictMode and FileConflictDialog.applyAllFlag != 0)
                return false
        } else {
            if (fileConflictMode and FileConflictDialog.applyAllFlag != 0)
                return false
        }
        return true
    }

    // Workers run side by side: one conflict is asked at a time, so each answer reaches its own.
    override fun onFileConflict(src: PathNode, dest: File): Int = synchronized(conflictLock) { conflictMode(src, dest) }

    private fun conflictMode(src: PathNode, dest: File): Int {
        if (shouldPrompt(src, dest)) {
            // The dialog is opened while this monitor is held. The answer's notify can then only
            // run once this worker is already waiting.
            synchronized(this) {
                Clock.runOnMain {
                    conflictDialog = FileConflictDialog(appContext)
                    conflictDialog!!.setNode(src)
                    conflictDialog!!.setDest(dest)
                    conflictDialog!!.setOnUserPromptFinishedListener(this@FileOperation)
                    conflictDialog!!.open()
                }
                // Blocks the worker until the user answers the conflict dialog
                (this as Object).wait()
                if (bothDirectories(src, dest))
                    // The answer becomes the mode of its kind (directory pair versus file); with the
                    // apply-all flag, shouldPrompt skips the dialog for every later conflict of it.
                    dirConflictMode = promptResult
                else
                    fileConflictMode = promptResult
            }
        }
        // When no prompt was needed, this returns the answer saved for this kind of pair.
        return if (bothDirectories(src, dest)) dirConflictMode else fileConflictMode
    }

    override fun onPromptFinished(action: Int) {
        // The answer is stored before notify, so the woken worker reads this value.
        promptResult = action
        synchronized(this) {
            (this as Object).notify()
        }
    }

    /**
     * Thrown inside workers and sizing to unwind out of nested calls once cancel has been called.
     * Each catch site drops it silently, so it never counts as a failure.
     */
    private class CanceledException : Exception()

}
