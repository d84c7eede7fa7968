/*
 * Registers the JavaScript console window with the module through windowClasses and wires the
 * show_console menu action. The action reuses the context's console window if one exists,
 * otherwise creates and initialises one, and then opens it.
 */
package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.jsconsole.JSConsoleWindow
import com.daltalin.ui.Action
import com.daltalin.utils.Build
import com.qamar.terminal.R

@Build(packages = arrayOf("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.web"))
class ConsoleWindowPlugin(context: AppContext) : BaseModule(context) {

    override val windowClasses: List<Class<*>> = listOf(JSConsoleWindow::class.java)

    @Action(id = R.id.show_console, title = R.string.menu_console)
    private fun ShowConsole() {
        var window = context.getWindow(JSConsoleWindow::class.java)
        if (window == null) {
            window = JSConsoleWindow()
            window.init(context)
        }

        window.open()
    }
}
