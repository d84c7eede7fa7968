package com.daltalin.projectmanager

import com.daltalin.app.core.AppContext
import unnamed.BaseModule

/**
 * The project manager module, registered by ServiceManager; nothing calls its members.
 */
class ProjectManager(context: AppContext) : BaseModule(context)
