package unnamed

import com.daltalin.app.core.AppContext

/**
 * The about module, registered by ServiceManager; nothing calls its members.
 */
class AboutModule(context: AppContext) : BaseModule(context)
