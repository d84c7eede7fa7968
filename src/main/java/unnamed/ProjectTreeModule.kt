package unnamed

import com.daltalin.app.core.AppContext

/**
 * The project tree module, registered by ServiceManager; nothing calls its members.
 */
class ProjectTreeModule(context: AppContext) : BaseModule(context)
