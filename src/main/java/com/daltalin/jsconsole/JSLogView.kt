/*
 * Shows browser console messages as coloured lines. Each line holds the message text, three
 * spaces, and the grey "source:line" produced by toDisplayName. The clear time is read from the
 * owning window on every message, so a clear takes effect at once.
 */
package com.daltalin.jsconsole

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.webkit.ConsoleMessage
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.WindowManager
import com.daltalin.browser.BrowserView
import com.daltalin.console.ConsoleView
import unnamed.applySpan
import unnamed.toDisplayName

class JSLogView(val window: JSConsoleWindow): ConsoleView(window.context), BrowserView.OnConsoleMessageListener {
    val appContext: AppContext
        get() = window.context

    val windowManager: WindowManager
        get() = appContext.windowManager

    private val lastCleared: Long
        get() = window.lastCleared

    /**
     * time is the message's timestamp. Messages older than the window's last clear are
     * discarded. Both paths return true, so every message counts as handled.
     */
    override fun onConsoleMessage(message: ConsoleMessage, time: Long): Boolean {
        // Messages logged before the last clear are dropped
        return if (lastCleared > time) {
            true
        } else {
            // ERROR gives red and WARNING gives blue. Every other level, such as LOG or DEBUG,
            // keeps black.
            var color = Color.BLACK
            when (message.messageLevel()) {
                ConsoleMessage.MessageLevel.ERROR -> color = Color.RED
                ConsoleMessage.MessageLevel.WARNING -> color = Color.BLUE
                else -> {}
            }
            val messageStr = SpannableString(message.message())
            messageStr.applySpan(ForegroundColorSpan(color), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val sourceStr = SpannableString("${message.sourceId()}:${message.lineNumber()}".toDisplayName())
            sourceStr.applySpan(ForegroundColorSpan(Color.GRAY), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // The message comes first and the source goes last, separated by three spaces, for
            // example "x is 1   app.js:12".
            val finalStr = SpannableStringBuilder()
            finalStr.append(messageStr)
            finalStr.append("   ")
            finalStr.append(sourceStr)

            // The newline is written on its own, so the next message starts on a new line.
            writeOutput(finalStr)
            writeOutput("\n")
            true
        }
    }
}
