/*
 * Runs the JavaScript console against a BrowserWindow's page. Console messages are fed through the
 * shadow WebView's chrome client, and the console is opened as its plugin does. Lines are typed
 * into the shell, and the page's answers are played back through the "browserView" JavaScript
 * bridge. The checks then cover the shell transcript, history keys, scrollback trimming, the log
 * pane's format and colours, and Clear.
 */
package com.daltalin.jsconsole

import android.graphics.Color
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.widget.EditText
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.find
import com.daltalin.browser.BrowserView
import com.daltalin.browser.BrowserWindow
import com.qamar.terminal.R
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.ConsoleWindowPlugin
import unnamed.countLines
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JSConsoleWindowTest {

    @Test
    fun theConsoleEvaluatesInTheBrowsersPageAndShowsItsMessages() {
        val app = App()
        val page = File(AppContext.userHome, "page.html").apply { writeText("<script>console.log('hi')</script>") }
        val browser = BrowserWindow()
        browser.init(app.context)
        browser.loadFile(page)
        browser.open()
        val web = shadowOf(browser.webView)
        // The page logs before the console opens, then the console opens as its plugin's action does
        web.webChromeClient.onConsoleMessage(ConsoleMessage("hi", "file://$page", 1, MessageLevel.LOG))
        // ShowConsole is private, so reflection calls it on a fresh plugin.
        ConsoleWindowPlugin::class.java.getDeclaredMethod("ShowConsole").apply { isAccessible = true }
                .invoke(ConsoleWindowPlugin(app.context))
        app.idle()
        val console = app.context.getWindow(JSConsoleWindow::class.java)!!
        val shell = console.getContent()!!.find<JSShellView>()!!
        val log = console.getContent()!!.find<JSLogView>()!!
        val input = shell.find<EditText>()!!
        input.requestFocus()
        // Keys go through the activity, so they reach the focused input as a user's would.
        fun press(keyCode: Int) = app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

        // Each line entered reaches the page's eval intact (quotes, backslashes); the page answers through the bridge
        fun answer(expected: String, result: String, error: Boolean = false) {
            // The regex pulls out two things from the last script the page ran: the eval argument,
            // a JSON string literal, and the call's number. JSONTokener decodes the literal, so
            // matching the typed line shows that quotes and backslashes survived. The number goes
            // back to the bridge so the answer is tied to its call.
            val call = Regex("""eval\((.*)\), (\d+)\)\}catch""").find(web.lastEvaluatedJavascript)!!.groupValues
            assertEquals(expected, JSONTokener(call[1]).nextValue())
            val bridge = web.getJavascriptInterface("browserView") as BrowserView
            if (error) bridge.onReceiveError(result, call[2].toInt()) else bridge.onReceiveValue(result, call[2].toInt())
            app.idle()
        }
        app.type("1+2\n")
        answer("1+2", "3")
        app.type("'a'+\"b\"\n")
        answer("'a'+\"b\"", "ab")
        // The Kotlin escapes make the typed line '\\'.x.y, with two backslash characters.
        app.type("'\\\\'.x.y\n")
        answer("'\\\\'.x.y", "Cannot read properties of undefined", error = true)
        // Each entered line gets a " > " prefix and each result a " < " prefix. An error line has
        // no prefix and shows in red, and a fresh prompt ends the text.
        assertEquals(" > 1+2\n < 3\n > 'a'+\"b\"\n < ab\n > '\\\\'.x.y\nCannot read properties of undefined\n > ", shell.getText().toString())
        val error = shell.getText().getSpans(0, shell.getLength(), ForegroundColorSpan::class.java)
                .single { shell.getText().getSpanStart(it) == shell.getText().indexOf("Cannot") }
        assertEquals(Color.RED, error.foregroundColor)

        // Output stays as it is; Up and Down walk the history, Enter anywhere enters the whole line
        input.setSelection(0)
        app.type("oops")
        input.setSelection(shell.getLength())
        app.type("4")
        // The history is 1+2, 'a'+"b" and '\\'.x.y. Two Ups from "4" reach 'a'+"b", and two Downs
        // come back past the newest entry to the unsent "4".
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(shell.getText().endsWith(" > 'a'+\"b\""))
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(shell.getText().endsWith(" > 4"))
        press(KeyEvent.KEYCODE_DPAD_UP)
        // Up recalls '\\'.x.y and the caret moves two characters before the end; Enter still sends
        // the whole line.
        input.setSelection(shell.getLength() - 2)
        app.type("\n")
        answer("'\\\\'.x.y", "Cannot read properties of undefined", error = true)
        assertTrue(shell.getText().startsWith(" > 1+2\n"))

        // Scrollback past 300 lines is trimmed, and what is typed next is still entered
        app.type("\n".repeat(300))
        assertTrue(shell.getText().countLines() < 300)
        app.type("1+2\n")
        answer("1+2", "3")
        assertTrue(shell.getText().endsWith(" > 1+2\n < 3\n > "))

        // The page's messages, logged before and after it opened: message, then source:line, coloured by level
        web.webChromeClient.onConsoleMessage(ConsoleMessage("bad", "file:///sdcard/lib.js", 7, MessageLevel.ERROR))
        web.webChromeClient.onConsoleMessage(ConsoleMessage("careful", "https://example.org/a.js", 2, MessageLevel.WARNING))
        // Each log line is the message, three spaces, then the source and line number. A file
        // source is cut to its file name, while other URLs stay whole.
        assertEquals("hi   page.html:1\nbad   lib.js:7\ncareful   https://example.org/a.js:2\n", log.getText().toString())
        fun colour(text: String) = log.getText().getSpans(0, log.getLength(), ForegroundColorSpan::class.java)
                .single { log.getText().getSpanStart(it) == log.getText().indexOf(text) }.foregroundColor
        // The level picks the message colour: LOG black, ERROR red, WARNING blue. A file source is
        // grey.
        assertEquals(listOf(Color.BLACK, Color.RED, Color.BLUE, Color.GRAY), listOf(colour("hi"), colour("bad"), colour("careful"), colour("lib.js")))
        app.screenshot("jsconsole")
        log.find<EditText>()!!.requestFocus()
        app.type("typed")
        // The log pane ignores typing.
        assertFalse(log.getText().contains("typed"))

        // Clear empties both panes; when the browser shows again, only messages from after it show
        Thread.sleep(5)
        // Clear resets the shell to a bare prompt. Once the browser shows again, only "after"
        // appears, not the hi, bad or careful messages from before.
        console.actionBar.menu.currentActions.single { it.title == R.string.clear }.runOnClick()
        browser.show()
        assertEquals(" > ", shell.getText().toString())
        web.webChromeClient.onConsoleMessage(ConsoleMessage("after", "file://$page", 3, MessageLevel.LOG))
        assertEquals("after   page.html:3\n", log.getText().toString())
        app.close()
    }
}
