/*
 * Schedules a subclass's analyse() on one daemon thread, DELAY after the editor's text last
 * changed, and each new request replaces the previous one. Subclasses call setProblems from
 * analyse(). Results reach the listener on the UI thread unless the run was cancelled or the
 * analyser was disabled in the meantime. close() shuts the worker down for good.
 */
package com.daltalin.ide

import android.text.Editable
import com.daltalin.editor.EditorView
import com.daltalin.editor.code.CodeEditorWindow
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import unnamed.Clock

/**
 * Checks an editor's text for problems. It analyses again a moment after each change, on a
 * thread of its own; a change meanwhile interrupts the analysis under way.
 */
abstract class Analyser<T : CodeEditorWindow>(protected val editor: T) : EditorView.OnTextChangedListener {

    interface OnProblemsFoundListener {
        fun onProblemsFound(problems: Collection<Problem>)
    }

    /**
     * A daemon thread doesn't keep the process alive, and having only one thread means analyses
     * never overlap.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "Analyser").apply { isDaemon = true } }
    private var pending: Future<*>? = null
    private var listener: OnProblemsFoundListener? = null

    /**
     * The flag is volatile because setProblems reads it on the worker thread.
     */
    @Volatile
    private var enabled = true

    init {
        editor.editorView.addOnTextChangedListener(this)
    }

    /** Runs the analysis; called on the analyser's thread. */
    abstract fun analyse()

    fun setOnProblemsFoundListener(listener: OnProblemsFoundListener) {
        this.listener = listener
    }

    /** Analyses the text soon, unless disabled. */
    fun requestAnalysis() {
        if (!enabled) return
        // cancel(true) interrupts a running analysis. If three characters are typed 300 ms apart,
        // only the last request is kept, and it runs 1000 ms after the third character.
        pending?.cancel(true)
        pending = worker.schedule(Runnable { analyse() }, DELAY, TimeUnit.MILLISECONDS)
    }

    override fun onTextChanged(text: Editable) = requestAnalysis()

    fun enable() {
        enabled = true
        requestAnalysis()
    }

    fun disable() {
        enabled = false
        pending?.cancel(true)
    }

    fun close() {
        disable()
        // shutdownNow interrupts a running analysis and drops the scheduled one.
        worker.shutdownNow()
    }

    /** Reports the problems found, on the UI thread, unless the analysis was cancelled. */
    protected fun setProblems(problems: List<Problem>) {
        // An interrupted run was replaced or cancelled, so its results would be stale.
        if (!enabled || Thread.currentThread().isInterrupted) return
        Clock.runOnUiThread {
            // enabled is checked again because disable() may run after this is posted but before
            // it runs.
            if (enabled) listener?.onProblemsFound(problems)
        }
    }

    companion object {
        const val DELAY = 1000L
    }
}
