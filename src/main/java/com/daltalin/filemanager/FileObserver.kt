/*
 * Wraps android.os.FileObserver so that subclasses override one method per event, and those
 * methods run on the main thread instead of the observer's own thread. startWatching and
 * stopWatching pass straight through to the wrapped observer, and no callback arrives before it is
 * started.
 */
package com.daltalin.filemanager

import android.os.FileObserver as OsFileObserver
import java.io.File
import unnamed.Clock

/**
 * Watches a folder (through android.os.FileObserver) and calls back on the main thread with the
 * entry an event concerns; events on the folder itself are left out. Entries created, deleted or
 * moved in the folder count as a modification.
 */
open class FileObserver(val file: File) {

    private val observer = object : OsFileObserver(file.path) {
        override fun onEvent(event: Int, path: String?) {
            if (path == null) return
            val entry = File(file, path)
            // Masking with ALL_EVENTS drops the extra flag bits an event may carry, so the plain
            // event constants in dispatch can match.
            Clock.post { dispatch(event and ALL_EVENTS, entry) }
        }
    }

    fun startWatching() = observer.startWatching()

    fun stopWatching() = observer.stopWatching()

    private fun dispatch(event: Int, file: File) {
        // Every other event, such as CREATE, DELETE or MOVED_TO, goes to onModify.
        when (event) {
            OsFileObserver.ACCESS -> onAccess(file)
            OsFileObserver.ATTRIB -> onAttrib(file)
            OsFileObserver.CLOSE_WRITE -> onCloseWrite(file)
            OsFileObserver.CLOSE_NOWRITE -> onCloseNoWrite(file)
            OsFileObserver.OPEN -> onOpen(file)
            else -> onModify(file)
        }
    }

    open fun onAccess(file: File) {}
    open fun onModify(file: File) {}
    open fun onAttrib(file: File) {}
    open fun onCloseWrite(file: File) {}
    open fun onCloseNoWrite(file: File) {}
    open fun onOpen(file: File) {}
}
