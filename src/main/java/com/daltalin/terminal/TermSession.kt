/*
 * Starts an interactive shell, preferably on a pseudo-terminal, and feeds its output into a
 * TerminalScreen from a background thread by posting each chunk through Clock. Input goes through
 * write and size changes through resize, while terminate or finish end the shell. finish also
 * drops the listeners, so nothing is called afterwards.
 */
package com.daltalin.terminal

import com.pty4j.PtyProcess
import com.pty4j.PtyProcessBuilder
import com.pty4j.WinSize
import unnamed.Clock
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import kotlin.concurrent.thread

/**
 * A shell running on a pseudo-terminal, with the screen its output draws. The shell is
 * /system/bin/sh where it exists, else /bin/sh. Where the platform gives no pseudo-terminal the
 * shell runs on pipes, and the \r that ends each written line is sent as \n.
 *
 * Output is read on a thread of its own and put on the screen on the main thread, where the exit
 * listener is called too, after the last output.
 *
 * @param command written to the shell as its first line, unless empty
 * @param directory the shell's working directory
 */
open class TermSession(command: String, directory: String?, environment: Map<String, String?>) {

    interface OnProcessExitListener {
        fun onProcessExit()
    }

    val screen = TerminalScreen(80, 24)

    /** Called on the main thread after output changed the screen. */
    internal var updateListener: (() -> Unit)? = null

    private var exitListener: OnProcessExitListener? = null

    private val process: Process

    /**
     * False after the pipe fallback; write and resize read it.
     */
    private var pty = true

    init {
        val shell = if (File("/system/bin/sh").exists()) "/system/bin/sh" else "/bin/sh"
        val env = HashMap<String, String>()
        // Variables with a null value are left out.
        for ((key, value) in environment) if (value != null) env[key] = value
        // The screen understands this terminal's codes, so programs such as clear write them.
        env["TERM"] = "vt100"

        process = try {
            PtyProcessBuilder(arrayOf(shell, "-i")).setEnvironment(env).setDirectory(directory)
                    .setInitialColumns(screen.columns).setInitialRows(screen.rows)
                    .setRedirectErrorStream(true).start()
        } catch (e: LinkageError) {
            pty = false
            ProcessBuilder(shell, "-i").directory(directory?.let { File(it) }).redirectErrorStream(true)
                    .apply { environment().putAll(env) }.start()
        }

        // A daemon thread, so the reader doesn't keep the process alive.
        thread(isDaemon = true, name = "TermSession") { read() }

        // \r is the Enter key on a terminal; on pipes, write turns it into \n.
        if (command.isNotEmpty()) write(command + "\r")
    }

    private fun read() {
        val reader = InputStreamReader(process.inputStream, Charsets.UTF_8)
        val buffer = CharArray(4096)
        try {
            while (true) {
                val count = reader.read(buffer)
                if (count < 0) break
                // The next read reuses the buffer, so each chunk is copied into its own String
                // before it is posted.
                val text = String(buffer, 0, count)
                Clock.post {
                    screen.append(text)
                    updateListener?.invoke()
                }
            }
        } catch (e: IOException) {
            // The pseudo-terminal closes when the shell ends or the session is finished.
        }
        // Reached only after the output has ended, so the exit notice is posted after every output
        // chunk.
        process.waitFor()
        Clock.post { exitListener?.onProcessExit() }
    }

    fun setProcessExitListener(listener: OnProcessExitListener?) {
        exitListener = listener
    }

    /** Sends the text to the shell as if typed. Text sent after the shell ended is dropped. */
    fun write(text: String) {
        try {
            val out = process.outputStream
            // Without a pseudo-terminal, no line discipline turns \r into a newline, so the
            // conversion is done here.
            out.write((if (pty) text else text.replace('\r', '\n')).toByteArray())
            out.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /** Fits the screen and the pseudo-terminal to the view, so programs learn the new size. */
    fun resize(columns: Int, rows: Int) {
        // For the same size there is nothing to do, and no update is sent.
        if (columns == screen.columns && rows == screen.rows) return
        screen.resize(columns, rows)
        // process is a PtyProcess whenever pty is true; a shell that has exited has no terminal to
        // resize.
        if (pty && process.isAlive) (process as PtyProcess).setWinSize(WinSize(columns, rows))
        // Called on the caller's thread, unlike the updates for output.
        updateListener?.invoke()
    }

    /** Kills the shell and every process it started; the exit listener is then called. */
    fun terminate() {
        // The children go first, so none is left running once the shell is gone; ProcessHandle.of
        // gives nothing if the shell has already ended.
        ProcessHandle.of(process.pid()).ifPresent { shell ->
            shell.descendants().forEach { it.destroyForcibly() }
        }
        process.destroyForcibly()
    }

    /** Ends the session for good: no exit listener is called for it any more. */
    fun finish() {
        // Cleared before the kill, so the final post of the read thread finds no listener.
        exitListener = null
        updateListener = null
        terminate()
    }
}
