/*
 * Hosts a terminal view in the bottom slot that runs one command at a time through a ShellSession.
 * execute finishes any earlier session, writes a quoted consolerun line into a new one and shows a
 * fresh TerminalView; onProcessExit then clears the progress bar and the running flag. init must
 * run before execute, since it fills the display metrics the view is built with. The view,
 * session, metrics and running flag are marked @Transient, while dir and command, which Restart
 * reruns, are not.
 */
package com.daltalin.console

import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.ConfirmationDialog
import com.daltalin.app.ui.Window
import com.daltalin.app.ui.WindowManager
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.terminal.TermSession
import com.daltalin.terminal.TerminalView
import com.daltalin.ui.Action
import com.qamar.terminal.R
import unnamed.ColorScheme
import unnamed.SettingInjector
import unnamed.ShellSession
import unnamed.showToast
import java.io.File
import java.io.IOException

open class ConsoleWindow : Window(), TermSession.OnProcessExitListener {
    @Transient
    private var terminalView: TerminalView? = null
    @Transient
    private var session: ShellSession? = null
    @Transient
    private var displayMetrics: DisplayMetrics? = null
    /**
     * Last command and folder, kept so Restart can run them again.
     */
    private var command: Array<out String>? = null
    @Transient
    private var running = false
    private var dir: File? = null

    override val preferredSlot: WindowManager.SlotId
        get() = WindowManager.SlotId.SLOT_BOTTOM

    override fun init() {
        title = "Console"

        // Filled once here and passed to every TerminalView that execute creates.
        displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager).getDefaultDisplay()
            .getMetrics(displayMetrics)
    }

    fun execute(vararg command: String) {
        execute(null, *command)
    }

    fun execute(dir: File?, vararg command: String) {
        // The old session is finished before a new one replaces it: a running command is
        // terminated, and its exit no longer reaches this window.
        session?.finish()

        try {
            session = ShellSession("", AppContext.cache)
            session!!.setProcessExitListener(this)

            val arguments =
                StringBuilder()
            // Example: dir /x and command ["make", "all"] write "exec consolerun '/x' 'make' 'all'\r".
            // Quoted, the folder and each word reach the command whole, even with spaces or ; in them.
            // With an empty command, deleteCharAt removes the separating space instead.
            if (dir != null) arguments.append('\'').append(dir.getPath().replace("'", "'\\''")).append('\'')
            else arguments.append(AppContext.userHome)

            arguments.append(' ')
            // A single quote inside a word becomes '\'' so the quoting stays closed; for example,
            // it's is written as 'it'\''s'.
            for (word in command) {
                arguments.append('\'').append(word.replace("'", "'\\''")).append("' ")
            }
            arguments.deleteCharAt(arguments.length - 1)

            session!!.write("exec consolerun " + arguments + "\r")

            enableProgressBar(true)
            // Each run gets a new view bound to the new session, and it replaces the window's
            // content.
            terminalView = TerminalView(context, session!!, displayMetrics)
            terminalView!!.setColorScheme(ColorScheme(Color.BLACK, Color.WHITE))

            setContent(terminalView!!)


            // Called after terminalView exists, so settings such as setTextSize, which does
            // nothing while the view is null, can reach the new view.
            SettingInjector.applySettings(context, this)
            // running, dir and command change only after every step above succeeded; an
            // IOException leaves all three as they were.
            running = true
            this.dir = dir
            this.command = command
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onVisible() {
        super.onVisible()
        terminalView?.requestFocus()
    }

    override fun onClose() {
        session?.finish()
    }

    override fun onPause() {
        terminalView?.onPause()
    }

    override fun onResume() {
        terminalView?.onResume()
    }

    override fun onDestroy() {
        try {
            session!!.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called by the session when its process ends; it clears running, so Stop then only shows a
     * toast.
     */
    override fun onProcessExit() {
        enableProgressBar(false)
        running = false
    }

    @Action(icon = R.drawable.ic_refresh_black_24dp, title = R.string.restart)
    private fun Restart() {
        // Does nothing until execute has stored a command; otherwise reruns that command in the
        // same folder.
        if (command != null) execute(dir, *command!!)
    }

    @Action(icon = R.drawable.ic_stop_black_24dp, title = R.string.stop)
    private fun Stop() {
        if (!running) showToast(context, "The console is not running")
        else session!!.terminate()
    }

    /**
     * super.close runs only from the confirm listener, so the window closes only after the user
     * confirms.
     */
    override fun close() {
        val dlg = ConfirmationDialog(context)
        dlg.setMessage("Are you sure you want to close the console.")
        dlg.setOnConfirmedListener {
            super.close()
        }
        dlg.open()
    }

    @Setting(category = "Console", defaultInt = 15)
    @PossibleValues(
        values = [10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30]
    )
    /**
     * The size comes from the Console settings, 10 to 30 with 15 as the default; before the first
     * execute there is no view, and the call does nothing.
     */
    fun setTextSize(size: Int) {
        terminalView?.setTextSize(size)
    }

    internal companion object {
        private val serialVersionUID = 1L
    }
}
