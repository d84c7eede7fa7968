package com.daltalin.workspace

import com.daltalin.app.core.AppContext
import unnamed.BaseModule

/**
 * The workspace module, registered by ServiceManager; nothing calls its members.
 */
class Workspace(context: AppContext) : BaseModule(context)
