package unnamed

import com.daltalin.app.core.AppContext

/**
 * The theme module, registered by ServiceManager; nothing calls its members.
 */
class ThemeModule(context: AppContext) : BaseModule(context)
