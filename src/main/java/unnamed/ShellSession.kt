package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.terminal.TermSession

/** A shell that runs the console's commands, started in [directory] with the app's environment. */
class ShellSession(command: String, directory: String?) :
        TermSession(command, directory, AppContext.getEnvironment())
