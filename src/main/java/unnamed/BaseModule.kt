/*
 * Gives every module the app context and window manager and names the window classes it opens.
 * Actions runs an action by id: it looks the action up and runs it on the main thread.
 */
package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.WindowManager

/**
 * A module of the app, built by ServiceManager. Its @Action methods join the window menu, and the
 * @Setting members of the module and of its window classes are listed in the settings window.
 */
abstract class BaseModule(val context: AppContext) {

    val appContext: AppContext
        get() = context

    val windowManager: WindowManager
        get() = context.windowManager

    /** The window classes this module opens, whose settings are listed before any is open. */
    open val windowClasses: List<Class<*>> = emptyList()

    /**
     * Defaults to the window classes, so a module that overrides neither reports none.
     */
    open fun getServiceClasses(): List<Class<*>> = windowClasses

    /** This module's @Action methods, run by id. */
    fun actions() = Actions(this)

    class Actions(private val module: BaseModule) {
        /** Runs the action with this id on the main thread; throws if the module has none. */
        fun perform(id: Int) = Clock.runOnUiThread {
            // On the main thread this runs before perform returns; from any other thread it runs
            // later.
            ActionScanner.findActionById(module.context, module, id).runOnClick()
        }
    }
}
