package unnamed

import com.daltalin.app.core.AppContext

/**
 * The preferences module, registered by ServiceManager; nothing calls its members.
 */
class PreferencesModule(context: AppContext) : BaseModule(context)
