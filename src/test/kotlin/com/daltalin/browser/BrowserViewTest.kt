package com.daltalin.browser

import android.app.Activity
import android.os.Looper
import android.webkit.ConsoleMessage
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserViewTest {
    private val view = BrowserView(Robolectric.buildActivity(Activity::class.java).get())
    private val web = shadowOf(view.webView)
    private val results = ArrayList<Pair<String, Boolean>>()

    /** Evaluates the script; returns the text the wrapper hands to eval and the request id. */
    private fun evaluate(script: String): Pair<Any, Int> {
        view.evaluateJavascript(script) { result, error -> results.add(result to error) }
        val match = Regex("""eval\((.*)\), (\d+)\)\}catch""").find(web.lastEvaluatedJavascript)!!
        return JSONTokener(match.groupValues[1]).nextValue() to match.groupValues[2].toInt()
    }

    @Test
    fun scriptsReachEvalIntactAndEachAnswerComesBackOnceThroughTheBridge() {
        val script = "'a'+\"b\"+'\\\\'"
        val (evaluated, id) = evaluate(script)
        assertEquals(script, evaluated)
        val (_, failing) = evaluate("x.y")
        val (_, undefined) = evaluate("void 0")

        // Called as the page calls the "browserView" interface
        val bridge = web.getJavascriptInterface("browserView") as BrowserView
        bridge.onReceiveValue("ab\\", id)
        bridge.onReceiveValue("again", id)
        bridge.onReceiveError("x is not defined", failing)
        bridge.onReceiveValue(null, undefined)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("ab\\" to false, "x is not defined" to true, "null" to false), results)
    }

    @Test
    fun consoleMessagesAreLoggedAndReplayedToANewListener() {
        val chrome = web.webChromeClient
        chrome.onConsoleMessage(ConsoleMessage("hi", "file:///a/page.html", 3, ConsoleMessage.MessageLevel.LOG))
        val seen = ArrayList<String>()
        view.onConsoleMessageListener = object : BrowserView.OnConsoleMessageListener {
            override fun onConsoleMessage(message: ConsoleMessage, time: Long) = seen.add(message.message())
        }
        chrome.onConsoleMessage(ConsoleMessage("second", "", 1, ConsoleMessage.MessageLevel.ERROR))

        assertEquals(listOf("hi", "second"), seen)
        assertEquals(2, view.logs.size)
    }
}
