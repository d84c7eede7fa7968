package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.terminal.TermSession

/** The terminal's interactive shell, started in [directory] with the app's environment. */
class TerminalSession(command: String, directory: String?) :
        TermSession(command, directory, AppContext.getEnvironment())
