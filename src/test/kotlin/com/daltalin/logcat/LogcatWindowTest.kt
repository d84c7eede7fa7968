/*
 * Opens the Logcat window over a log file written under AppContext.home; the window shows its
 * lines through a terminal. It checks the shown lines after filtering by tag, after filtering by
 * priority, and after reset.
 */
package com.daltalin.logcat

import android.widget.EditText
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.find
import com.daltalin.terminal.action
import com.daltalin.terminal.lines
import com.qamar.terminal.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogcatWindowTest {

    @Test
    fun theLogShowsFilteredByTagAndPriorityAndResets() {
        val app = App()
        val log = File(AppContext.home, "var/log/logcat")
        log.parentFile!!.mkdirs()
        log.writeText("I/App: started\nD/Other: noise\nW/App: careful\n")

        app.menu("Show", "Logcat")
        val logcat = app.context.getWindow(LogcatWindow::class.java)!!
        // The lines below the command that the window typed.
        fun log() = logcat.lines().filter { it.isNotEmpty() && !it.startsWith("qamarlogcat ") }
        // Waits until the filtered lines equal exactly these, then asserts, so a failure shows
        // both lists.
        fun shows(vararg lines: String) {
            app.idle(20) { log() == lines.toList() }
            assertEquals(lines.toList(), log())
        }
        shows("I/App: started", "D/Other: noise", "W/App: careful")

        logcat.action(R.string.by_tag)
        val bar = logcat.getContent()!!.find<EnterTagBar>()!!
        bar.find<EditText>()!!.setText("App")
        bar.findViewById<android.view.View>(R.id.done_button).performClick()
        shows("I/App: started", "W/App: careful")
        app.screenshot("logcat")

        logcat.action(R.string.by_priority)
        // Only W/App: careful is at WARNING or above.
        app.click("WARNING")
        shows("W/App: careful")

        logcat.action(R.string.reset)
        // After reset the earlier lines are gone, and only the line appended afterwards shows.
        log.appendText("E/App: after\n")
        shows("E/App: after")
        app.close()
    }
}
