/*
 * Base for a project type: subclasses supply the root directory, the code index and the build,
 * while this class keeps the breakpoint list and checks the app's open windows for unsaved edits.
 */
package com.daltalin.ide

import com.daltalin.app.core.AppContext
import com.daltalin.editor.EditorWindow
import com.daltalin.lang.java.index.JavaIndex
import java.io.Closeable
import java.io.File
import unnamed.Debugger
import unnamed.SocketConsoleRelay

/**
 * A project rooted at directory, which editors of its files share.
 */
abstract class Project(val context: AppContext) : Closeable {

    abstract val directory: File

    abstract val index: JavaIndex

    val breakpoints = ArrayList<Breakpoint>()

    /**
     * Builds and runs the project.
     */
    abstract fun build()

    override fun close() {}

    /**
     * True when an open editor holds unsaved changes to a file of this project.
     */
    fun hasUnsavedFiles(): Boolean = context.windows.any {
        // File.startsWith compares whole path segments, so a file under /work/app2 doesn't count
        // for a project at /work/app; windows with no file are skipped.
        it is EditorWindow && it.isModified && it.file?.startsWith(directory) == true
    }

    fun addBreakpoint(breakpoint: Breakpoint) {
        breakpoints += breakpoint
    }

    /**
     * The debugger that echoes the output of the project's program run for debugging.
     */
    fun createDebugger(): Debugger? = SocketConsoleRelay()
}
