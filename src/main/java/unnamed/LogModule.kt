package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.logcat.LogcatWindow
import com.daltalin.ui.Action
import com.qamar.terminal.R

/** Opens the log viewer from the menu. */
class LogModule(context: AppContext) : BaseModule(context) {
    override val windowClasses = listOf(LogcatWindow::class.java)

    @Action(id = R.id.action_show_logcat, title = R.string.action_show_logcat)
    private fun Show() {
        var window = appContext.getWindow(LogcatWindow::class.java)
        if (window == null) {
            window = LogcatWindow()
            window.init(appContext)
        }
        window.open()
    }
}
