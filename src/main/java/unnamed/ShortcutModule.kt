package unnamed

import com.daltalin.app.core.AppContext

/**
 * The shortcut module, registered by ServiceManager; nothing calls its members.
 */
class ShortcutModule(context: AppContext) : BaseModule(context)
