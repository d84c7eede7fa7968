/*
 * Drives the console window end to end through the App harness. It opens the window from the menu,
 * starts commands through the Console service, and reads the window's state from the progress bar
 * in its action bar and from the lines the terminal prints. All steps share one App and one
 * window, so each stage starts only after the previous command's progress bar has gone, and the
 * app is closed at the end.
 */
package com.daltalin.console

import android.view.View
import android.widget.ProgressBar
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.find
import com.daltalin.terminal.action
import com.daltalin.terminal.lines
import com.daltalin.terminal.waitForLine
import com.qamar.terminal.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConsoleWindowTest {

    @Test
    fun theConsoleRunsACommandUntilItEndsAndStopsAndRestartsIt() {
        val app = App()
        app.menu("Show", "Console")
        val console = app.context.getWindow(ConsoleWindow::class.java)!!
        assertTrue(console.isOpen)
        // The progress bar's visibility is the only sign of a running command checked here, and
        // find returns the first ProgressBar in the action bar.
        fun running() = console.actionBar.find<ProgressBar>()!!.visibility == View.VISIBLE

        // The progress bar shows until the command ends.
        app.context.getService(Console::class.java).run("sh", "-c", "echo run; exit 3")
        assertTrue(running())
        app.waitForLine(console, "run")
        app.waitForLine(console, "[exit 3]")
        // idle lets the app run until the condition holds, with 20 as its bound; the assert after
        // it fails the test if the bar never hid.
        app.idle(20) { !running() }
        assertFalse(running())
        app.screenshot("console")

        // Restart runs the last command again, in a new terminal.
        val view = console.getContent()!!.find<com.daltalin.terminal.TerminalView>()
        // The old TerminalView is kept so that the assert after the restart can prove the window
        // built a new one instead of reusing it.
        console.action(R.string.restart)
        assertTrue(running())
        assertNotSame(view, console.getContent()!!.find<com.daltalin.terminal.TerminalView>())
        app.waitForLine(console, "[exit 3]")
        app.idle(20) { !running() }
        assertFalse(running())

        // A restart ends the running command, whose end no longer counts; Stop ends the new one.
        app.context.getService(Console::class.java).run("sleep", "100")
        console.action(R.string.restart)
        // The short idle gives the restart time to end sleep; the bar must still show afterwards,
        // because the ended command's exit no longer counts.
        app.idle(3)
        assertTrue(running())
        console.action(R.string.stop)
        app.idle(20) { !running() }
        assertFalse(running())

        // A command runs in its folder, even one with a space in its name.
        val folder = File(AppContext.userHome, "a dir").apply { mkdirs(); File(this, "here").createNewFile() }
        app.context.getService(Console::class.java).runInDirectory(folder, "ls")
        app.waitForLine(console, "here")
        app.close()
    }
}
