/*
 * Owns the settings tree and keeps the app's services and windows in step with it. The constructor
 * first loads stored values into every service, then in the Clock.runAsync block registers itself
 * as change listener and adds each enabled service and its classes to the tree. Once that is done
 * the loading flag clears, and if the tree is not yet configured the Settings action is performed.
 * Each later change is pushed into all services and initialized windows, and the Settings action
 * refuses to open while loading or reuses an already open window.
 */
package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.settings.SettingObject
import com.daltalin.settings.SettingsWindow
import com.daltalin.ui.Action
import com.qamar.terminal.R

class SettingsModule(context: AppContext) : BaseModule(context), SettingObject.OnSettingChangedListener {

    private var settings: SettingObject = SettingObject(context)
    private val settingsStore = PrefStore(context, "settings")
    // Written by the loading thread and read on the main thread.
    @Volatile
    private var loading = true

    init {
        // A copy, so the async block walks the same services that were loaded above.
        val services = context.services.toMutableList()

        services.forEach {
            SettingInjector.applySettings(context, it)
        }

        Clock.runAsync {
            settings.addListener(this@SettingsModule)
            Clock.prepare()
            for (service in services) {
                if (VisibilityChecker.isEnabledFor(context, service)) {
                    settings.addService(service)
                    service.getServiceClasses().forEach {
                        settings.addClass(it)
                    }
                }
            }
            setLoading(false)

            if (!settings.isConfigured()) {
                actions().perform(R.id.action_settings)
            }
        }
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun getSettings(): SettingObject {
        return settings
    }

    override fun getServiceClasses(): List<Class<*>> {
        return emptyList()
    }

    /**
     * The cast is unchecked; an unknown path yields null.
     */
    fun <T> getSetting(path: String): T? {
        return settings.find(path)?.run { getValue() } as T?
    }

    override fun onSettingChanged(setting: SettingObject) {
        val services = context.services
        for (service in services) {
            SettingInjector.applySettingsTo(setting, service)
        }
        // Uninitialized windows are skipped, so they get no values from this change.
        val windows = context.windows
            .filter { it.isInitialized }
        for (window in windows) {
            SettingInjector.applySettingsTo(setting, window)
        }
    }

    @Action(
            id = R.id.action_settings,
            title = R.string.settings,
            order = 99
    )
    /**
     * While the tree is still being filled a toast is shown instead; an existing SettingsWindow is
     * reopened rather than duplicated.
     */
    private fun Settings() {
        if (loading) {
            Clock.showToast(context, "Settings are loading")
            return
        }
        context.run {
            val window = getWindow(SettingsWindow::class.java)
            if (window != null) {
                Clock.showToast(context, "Settings is already open.")
                window.open()
                return
            }
            SettingsWindow().apply {
                init(this@run)
                open()
            }
        }
    }
}
