/*
 * Runs the real shell behind a TerminalWindow and drives it the way a user does: typed text,
 * hardware keys, the key bar, the long-press menu, settings and window actions. The helpers read
 * what the screen shows through the window's TerminalView session and poll with idle, then assert,
 * so a timeout reports the lines actually shown. The single test is ordered: each step leaves the
 * shell at a fresh prompt for the next one, and interrupted or leftover input is cleared before
 * moving on.
 */
package com.daltalin.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.find
import com.daltalin.app.ui.Window
import com.qamar.terminal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.SettingsModule

/** The lines that a window's terminal shows, without trailing blanks. */
internal fun Window.lines(): List<String> {
    // The window's content must hold a TerminalView; the !! makes a missing one fail at once
    // rather than yield an empty list.
    val screen = getContent()!!.find<TerminalView>()!!.session.screen
    return (0 until screen.rows).map { screen.getLine(it).trimEnd() }
}

/** Waits until a line of the window's terminal is this, after the prompt if there is one. */
internal fun App.waitForLine(window: Window, line: String) {
    // A leading "# " or "$ " prompt is stripped, so an echoed command's output matches whether or
    // not it shares a row with the prompt.
    val prompt = Regex("^[#$] ")
    // Polls until the line shows up, then asserts, so a timeout fails with the screen's lines in
    // the message.
    idle(20) { window.lines().any { it.replace(prompt, "") == line } }
    assertTrue("'$line' not in ${window.lines()}", window.lines().any { it.replace(prompt, "") == line })
}

/** Runs the window's action that has this id or title, as a click on it does. */
internal fun Window.action(id: Int) = actionBar.menu.currentActions.first { it.id == id || it.title == id }.runOnClick()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalWindowTest {

    @Test
    fun theTerminalRunsTheShellThroughItsKeysMenusAndSettings() {
        val app = App()
        // Exactly one TerminalWindow exists at startup; single fails otherwise.
        val terminal = app.context.windows.single { it.javaClass == TerminalWindow::class.java } as TerminalWindow

        // The startup lines ran: the screen is cleared and shows the prompt.
        app.idle(20) { terminal.lines().first() == "$" }
        assertEquals("$", terminal.lines().first())
        app.screenshot("terminal")

        app.type("x")
        // DEL erases the stray x, so the shell runs "echo hello" and not "xecho hello".
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        app.type("echo hello\n")
        app.waitForLine(terminal, "hello")
        app.type("cd /tmp; pwd\n")
        app.waitForLine(terminal, "/tmp")
        app.type("clear\n")
        // After clear only the first row, holding the prompt, may have text.
        app.idle(20) { terminal.lines() == listOf("$") + List(terminal.lines().size - 1) { "" } }
        assertEquals(listOf("$"), terminal.lines().filter { it.isNotEmpty() })
        app.type("echo \$ALIF_HOME\n")
        // The rows are joined because a long path can wrap over more than one row.
        app.idle(20) { AppContext.home!! in terminal.lines().joinToString("") }
        assertTrue(AppContext.home!! in terminal.lines().joinToString(""))

        // The key bar: Ctrl then c interrupts sleep; Tab and the arrows reach the shell.
        app.type("echo sleeping; sleep 100\n")
        app.waitForLine(terminal, "sleeping")
        // A short idle lets sleep start, so Ctrl-c interrupts it and not the shell's input line.
        app.idle(1)
        // The key bar's Ctrl applies to the next typed key, which is sent as Ctrl-c.
        app.click("Ctrl")
        app.type("c")
        app.type("echo stopped\n")
        app.waitForLine(terminal, "stopped")
        app.type("echo \"a")
        app.click("Tab")
        app.type("b\"\n")
        // The tab inside the quotes is printed up to column 8, giving "a" and seven spaces before
        // b.
        app.waitForLine(terminal, "a       b")
        for (arrow in listOf("↑", "↓", "←", "→")) app.click(arrow)
        // The arrow keys reach the line as escape sequences, which show in caret notation, ^[ for
        // ESC.
        app.idle(20) { terminal.lines().any { "^[[A^[[B^[[D^[[C" in it } }
        assertTrue(terminal.lines().toString(), terminal.lines().any { "^[[A^[[B^[[D^[[C" in it })
        // Ctrl-c drops the line that holds the arrow sequences, leaving a clean prompt.
        app.click("Ctrl")
        app.type("c")

        // A long press shows Paste, which types the clipboard's text.
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "echo pasted"))
        terminal.terminalView!!.performLongClick()
        app.click("Paste")
        app.idle(1)
        app.type("\n")
        app.waitForLine(terminal, "pasted")

        // The text size setting refits the terminal, and the shell learns the new size.
        val columns = terminal.terminalView!!.session.screen.columns
        val settings = app.context.getService(SettingsModule::class.java).getSettings()
        // Settings are filled in later, so the test waits until the text size entry exists.
        app.idle(60) { settings.find("Terminal.Text size") != null }
        settings.find("Terminal.Text size")!!.setValue(20)
        val screen = terminal.terminalView!!.session.screen
        // A larger text size fits fewer columns into the same view width.
        assertTrue("${screen.columns} columns", screen.columns < columns)
        app.type("stty size\n")
        // stty prints the rows and columns the shell was told, which must match the refitted
        // screen.
        app.waitForLine(terminal, "${screen.rows} ${screen.columns}")

        // New terminal opens a second one with a shell of its own.
        terminal.action(R.id.action_main_terminal)
        // The new window is the only terminal that is not the first.
        val second = app.context.windows.filter { it.javaClass == TerminalWindow::class.java }.single { it !== terminal } as TerminalWindow
        app.idle(20) { second.lines().first() == "$" }
        app.type("echo second\n")
        app.waitForLine(second, "second")
        // The second window has a shell of its own, so its output never shows in the first.
        assertTrue(terminal.lines().none { it.endsWith("second") })

        // Restart and Close ask first.
        val view = second.terminalView
        second.action(R.id.action_ide_restart_terminal)
        app.click("Confirm")
        // Restart confirms and then builds a new TerminalView, and the new shell's screen has none
        // of the earlier output.
        assertNotSame(view, second.terminalView)
        app.idle(20) { second.lines().first() == "$" }
        assertTrue(second.lines().none { it.endsWith("second") })
        second.action(R.id.action_close)
        // Cancel on the close confirmation keeps the window open.
        app.click("Cancel")
        assertTrue(second in app.context.windows)
        second.action(R.id.action_close)
        app.click("Confirm")
        assertTrue(second !in app.context.windows)
        // The app is closed here, since this test makes its own App rather than one in a setup
        // method.
        app.close()
    }
}
