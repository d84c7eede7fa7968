package unnamed

import com.daltalin.app.core.AppContext

/**
 * The layout module, registered by ServiceManager; nothing calls its members.
 */
class LayoutModule(context: AppContext) : BaseModule(context)
