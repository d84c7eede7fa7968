/*
 * Builds and holds the application's module set. The init block constructs a fixed sequence of
 * modules with the shared AppContext and passes each one through addService. addService drops any
 * module VisibilityChecker reports as disabled and also registers IntentReceivers with the
 * context's intentManager. Other code then fetches a module by class through getService, which
 * searches in insertion order.
 */
package com.daltalin.app.core

import com.daltalin.console.Console
import com.daltalin.filemanager.FileManager
import com.daltalin.packagemanager.PackageManager
import com.daltalin.projectmanager.ProjectManager
import com.daltalin.workspace.Workspace
import unnamed.AboutModule
import unnamed.BaseModule
import unnamed.ConsoleWindowPlugin
import unnamed.EditorRegistry
import unnamed.FileMenuModule
import unnamed.LayoutModule
import unnamed.LogModule
import unnamed.PreferencesModule
import unnamed.ProjectTreeModule
import unnamed.SettingsModule
import unnamed.ShortcutModule
import unnamed.ThemeModule
import unnamed.VisibilityChecker

class ServiceManager(private val context: AppContext) {
    private val serviceList = ArrayList<BaseModule>()

    /**
     * Returns the backing list itself, typed as read-only, so it reflects later addService calls.
     */
    val services: List<BaseModule>
        get() = this.serviceList

    init {
        // Assigned before any module is constructed, so a module's constructor can already reach
        // this manager through the context.
        this.context.serviceManager = this

        this.addService(ProjectManager(this.context))
        this.addService(FileManager(this.context))
        this.addService(Console(this.context))
        this.addService(ThemeModule(this.context))
        this.addService(ProjectTreeModule(this.context))
        this.addService(ShortcutModule(this.context))
        this.addService(LogModule(this.context))
        this.addService(EditorRegistry(this.context))
        this.addService(FileMenuModule(this.context))
        this.addService(LayoutModule(this.context))
        this.addService(Workspace(this.context))
        this.addService(PreferencesModule(this.context))
        this.addService(PackageManager(this.context))
        this.addService(ConsoleWindowPlugin(this.context))
        this.addService(AboutModule(this.context))
        this.addService(SettingsModule(this.context))
    }

    /**
     * No duplicate check is made; a second instance of a class is kept, but getService keeps
     * returning the first.
     */
    fun addService(service: BaseModule) {
        if (!VisibilityChecker.isEnabled(this.context, service.javaClass))
            return

        this.serviceList.add(service)

        if (service is IntentReceiver) {
            this.context.intentManager.register(service)
        }
    }

    /**
     * isInstance also matches subclasses, so the earliest module assignable to serviceClass wins;
     * a module skipped as disabled makes this throw IllegalArgumentException.
     */
    fun <T: BaseModule> getService(serviceClass: Class<T>): T {
        val service = this.services.find { s -> serviceClass.isInstance(s) } ?: throw IllegalArgumentException("${serviceClass.simpleName} can't be found")

        @Suppress("UNCHECKED_CAST")
        return service as T
    }

    companion object {
        private val TAG = ServiceManager::class.java.simpleName
    }
}
