/*
 * Runs an interactive shell in a bottom-slot window: a TerminalSession drives the process and a
 * TerminalView draws it and takes keys. init measures the display and asks for storage access, and
 * initTerminal builds the session and view on the first open or onVisible. The terminalStarted
 * flag stops a second build until onClose or onDestroy clears it. Annotated action methods supply
 * menu items, on-screen Ctrl, Tab and arrow keys, and a paste mode that a long press switches the
 * action bar into.
 */
package com.daltalin.terminal

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.ConfirmationDialog
import com.daltalin.app.ui.Window
import com.daltalin.app.ui.WindowManager
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.ui.Action
import com.qamar.terminal.R
import java.io.IOException
import unnamed.Clock
import unnamed.ColorScheme
import unnamed.SettingInjector
import unnamed.TerminalSession

open class TerminalWindow : Window(), View.OnClickListener, View.OnLongClickListener, TermSession.OnProcessExitListener {

    /**
     * Transient fields are not kept when the window is serialized, unlike ps1 and keyboardEnabled;
     * init and initTerminal rebuild them.
     */
    @Transient
    var terminalView: TerminalView? = null
        private set

    @Transient
    private var session: TerminalSession? = null

    @Transient
    private var metrics: DisplayMetrics? = null

    @Transient
    private var terminalStarted = false

    /**
     * Read only when initTerminal starts a session, so setPS1 takes effect on the next start or
     * restart.
     */
    private var ps1: String = "$ "

    private var keyboardEnabled: Boolean = false

    override val preferredSlot: WindowManager.SlotId
        get() = WindowManager.SlotId.SLOT_BOTTOM

    init {
        // Runs after the property initializer, so a new window starts with the keyboard enabled.
        keyboardEnabled = true
    }

    override fun init() {
        title = "Terminal"
        metrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
        // Filled here before initTerminal hands these metrics to TerminalView.
        wm.defaultDisplay.getMetrics(metrics)
        // A refusal only shows a message and does not stop the terminal from starting.
        context.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) { response ->
            if (response != PackageManager.PERMISSION_GRANTED) {
                Clock.showMessage(context, "You can't access your files without granting this app the permission to access files")
            }
        }
    }

    /**
     * The session exists before the view that wraps it, and settings are applied only once
     * terminalView is set, so setters such as setTextSize reach it. On IOException terminalStarted
     * stays false, so the next open tries again.
     */
    protected open fun initTerminal() {
        try {
            session = TerminalSession("", AppContext.cache)
            session!!.setProcessExitListener(this)
            // Set the prompt, load the environment and start in the home directory
            session!!.write("PS1='" + ps1 + "'\r"
                    + ". \${QAMAR_HOME}/etc/environment\r"
                    + "cd \$HOME\r"
                    + "clear\r")
            // The progress bar stays on until the shell process exits and onProcessExit turns it
            // off.
            enableProgressBar(true)
            terminalView = TerminalView(context, session!!, metrics)
            terminalView!!.setKeyboardEnabled(keyboardEnabled)
            terminalView!!.setOnClickListener(this)
            terminalView!!.setOnLongClickListener(this)
            setContent(terminalView!!)
            SettingInjector.applySettings(context, this)
            terminalStarted = true
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    fun restart() {
        try {
            // Errors from ending the old session are printed and ignored, so a fresh session is
            // started regardless.
            session!!.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        initTerminal()
    }

    /**
     * Offered values are 10 to 20, with 13 as the default; until a view exists the call does
     * nothing.
     */
    @PossibleValues(values = intArrayOf(10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20))
    @Setting(category = "Terminal", defaultInt = 13)
    open fun setTextSize(value: Int) {
        if (terminalView != null) {
            terminalView!!.setTextSize(value)
        }
    }

    fun setColorScheme(foreground: Int, background: Int) {
        terminalView!!.setColorScheme(ColorScheme(foreground, background))
    }

    override fun open() {
        // Builds the terminal only on the first open, or after onClose or onDestroy has cleared
        // terminalStarted.
        if (!terminalStarted) {
            initTerminal()
        }

        super.open()
    }

    fun open(command: String) {
        open()
        write(command)
    }

    fun write(command: String) {
        // The text is posted to the view's message queue and sent 500 ms later, written as given
        // with no line ending added; it needs a view, so it must follow initTerminal.
        terminalView!!.postDelayed({ session!!.write(command) }, 500)
    }

    fun setPS1(ps1: String) {
        this.ps1 = ps1
    }

    fun setKeyboardEnabled(keyboardEnabled: Boolean) {
        this.keyboardEnabled = keyboardEnabled
        // Applied to the view at once if there is one; otherwise initTerminal applies the stored
        // value.
        if (terminalView != null) {
            terminalView!!.setKeyboardEnabled(keyboardEnabled)
        }
    }

    override fun onVisible() {
        super.onVisible()
        // Covers becoming visible before open has built the terminal; focus then goes to the view
        // so that key input reaches the shell.
        if (terminalView == null) {
            initTerminal()
        }
        terminalView!!.requestFocus()
    }

    override fun onClose() {
        session!!.finish()
        terminalStarted = false
    }

    override fun onPause() {
        if (terminalView != null) {
            terminalView!!.onPause()
        }
    }

    override fun onResume() {
        if (terminalView != null) {
            terminalView!!.onResume()
        }
    }

    override fun onDestroy() {
        try {
            // Any failure here, including a missing session, is swallowed.
            session!!.finish()
            terminalStarted = false
        } catch (e: Exception) {
        }

    }

    override fun onProcessExit() {
        enableProgressBar(false)
    }

    // The sub-menus that hold New terminal and Restart terminal.
    @Action(id = R.id.action_main, title = R.string.action_main, subMenu = true)
    private fun Main() {
    }

    @Action(id = R.id.action_ide, title = R.string.action_ide, subMenu = true)
    private fun Ide() {
    }

    @Action(order = 1,
            parent = R.id.action_main,
            id = R.id.action_main_terminal,
            title = R.string.action_new_terminal)
    private fun NewTerminal() {
        val terminalWindow = TerminalWindow()
        terminalWindow.init(context)
        terminalWindow.open()
    }

    @Action(order = 2,
            parent = R.id.action_ide,
            id = R.id.action_ide_restart_terminal,
            title = R.string.action_terminal_restart)
    private fun Restart() {
        // Restarting ends the running shell, so it first waits for confirmation.
        val dialog = ConfirmationDialog(context)
        dialog.setMessage("Are you sure you want to restart the terminal")
        dialog.setOnConfirmedListener { restart() }
        dialog.open()
    }

    @Action(order = 1,
            showAsAction = Action.ShowAsAction.ALWAYS,
            group = -2,
            title = R.string.action_terminal_ctrl)
    private fun Ctrl() {
        terminalView!!.toggleCtrl()
    }

    @Action(order = 2,
            showAsAction = Action.ShowAsAction.ALWAYS,
            group = -2,
            id = R.id.action_terminal_tab,
            title = R.string.action_terminal_tab)
    private fun Tab() {
        session!!.write("\t")
    }

    override fun close() {
        val dialog = ConfirmationDialog(context)
        dialog.setMessage("Are you sure you want to close the terminal.")
        // super.close runs only if the user confirms; otherwise the window stays open.
        dialog.setOnConfirmedListener { super.close() }
        dialog.open()
    }

    @Action(order = 3,
            showAsAction = Action.ShowAsAction.ALWAYS,
            group = -2,
            id = R.id.action_terminal_arrow_up,
            title = R.string.action_terminal_arrow_up)
    private fun ArrowUp() {
        // Only a key-down event is built and passed to the view's onKeyDown, as if that key were
        // pressed; no key-up follows.
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        terminalView!!.onKeyDown(keyDown.keyCode, keyDown)
    }

    @Action(order = 4,
            showAsAction = Action.ShowAsAction.ALWAYS,
            group = -2,
            id = R.id.action_terminal_arrow_down,
            title = R.string.action_terminal_arrow_down)
    private fun ArrowDown() {
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        terminalView!!.onKeyDown(keyDown.keyCode, keyDown)
    }

    @Action(order = 5,
            showAsAction = Action.ShowAsAction.ALWAYS,
            group = -2,
            id = R.id.action_terminal_arrow_left,
            title = R.string.action_terminal_arrow_left)
    private fun ArrowLeft() {
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        terminalView!!.onKeyDown(keyDown.keyCode, keyDown)
    }

    @Action(order = 6,
            showAsAction = Action.ShowAsAction.ALWAYS,
            group = -2,
            id = R.id.action_terminal_arrow_right,
            title = R.string.action_terminal_arrow_right)
    private fun ArrowRight() {
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        terminalView!!.onKeyDown(keyDown.keyCode, keyDown)
    }

    override fun onClick(view: View) {
        // A tap leaves paste mode (action bar mode 2, where Done and Paste appear) and returns to
        // mode 1; in any other mode it does nothing.
        if (actionBar.mode == 2) {
            actionBar.mode = 1
        }
    }

    override fun onLongClick(view: View): Boolean {
        actionBar.mode = 2
        return true
    }

    @Action(order = 1,
            mode = 2,
            id = R.id.action_rest_done,
            title = R.string.action_rest_done)
    private fun Done() {
        actionBar.mode = 1
    }

    @Action(order = 2,
            mode = 2,
            id = R.id.action_terminal_paste,
            title = R.string.action_rest_paste)
    private fun Paste() {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipboard = clipboardManager.primaryClip
        if (clipboard == null) {
            Done()
            return
        }
        // Only a clip with exactly one item is pasted, and others are dropped. Newlines become
        // spaces, so "ls\n-la" arrives as "ls -la" on one line.
        if (clipboard.itemCount == 1) {
            write(clipboard.getItemAt(0).coerceToText(context).toString().replace("\n", " "))
        }
        Done()
    }

    companion object {

        /**
         * Version id used by Java serialization for this class.
         */
        private const val serialVersionUID = 1L
    }

}
