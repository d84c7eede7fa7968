/*
 * Registers the terminal and log viewer window classes with the module system, and adds a menu
 * action that opens the log viewer.
 */
package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.logcat.LogcatWindow
import com.daltalin.terminal.TerminalWindow
import com.daltalin.ui.Action
import com.qamar.terminal.R

/** Opens the log viewer from the menu. */
class LogModule(context: AppContext) : BaseModule(context) {
    // The terminal's windows, whose settings the settings window lists.
    override val windowClasses = listOf(TerminalWindow::class.java, LogcatWindow::class.java)

    @Action(id = R.id.action_show_logcat, title = R.string.action_show_logcat, parent = R.id.action_group_show)
    private fun Show() {
        // Reuses the log viewer window that the app context already holds; only when there is none
        // does it create and initialise one, and init must run before open.
        var window = appContext.getWindow(LogcatWindow::class.java)
        if (window == null) {
            window = LogcatWindow()
            window.init(appContext)
        }
        window.open()
    }
}
