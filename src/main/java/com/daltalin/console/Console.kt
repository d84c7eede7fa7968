package com.daltalin.console

import com.daltalin.app.core.AppContext
import com.daltalin.ui.Action
import com.daltalin.utils.Build
import com.qamar.terminal.R
import unnamed.BaseModule
import java.io.File

@Build(packages = ["com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java", "com.qamar.terminal", "com.qamar.editor.shellscript"])
class Console(context: AppContext) : BaseModule(context) {
    override val windowClasses = listOf(ConsoleWindow::class.java)

    fun run(vararg command: String) {
        runInDirectory(null, *command)
    }

    /**
     * Reuses the ConsoleWindow the app context already has, and creates and initialises one only
     * when none exists. A null dir makes ConsoleWindow fall back to the user home.
     */
    fun runInDirectory(dir: File?, vararg command: String) {
        var window = appContext.getWindow(
            ConsoleWindow::class.java
        )
        if (window == null) {
            window = ConsoleWindow()
            window.init(appContext)
        }
        window.execute(dir, *command)
        window.open()
    }

    @Action(title = R.string.console, id = R.id.action_show_console, parent = R.id.action_group_show)
    private fun ShowConsole() {
        var window = appContext.getWindow(
            ConsoleWindow::class.java
        )
        if (window == null) {
            window = ConsoleWindow()
            window.init(appContext)
        }
        window.open()
    }
}
