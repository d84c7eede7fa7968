/*
 * Runs an interactive JavaScript prompt against the window's current browserView. Blank input only
 * reprints the " > " prompt. Other input is evaluated asynchronously, and the callback writes
 * either the error in red or " < " followed by the result, then a fresh prompt. Init registers the
 * view as its own input listener, enables history and prints the first prompt.
 */
package com.daltalin.jsconsole

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.daltalin.browser.BrowserView
import com.daltalin.console.ConsoleView
import unnamed.applySpan

class JSShellView(val window: JSConsoleWindow) : ConsoleView(window.context), ConsoleView.OnInputEnteredListener {
    init {
        setOnInputEnteredListener(this)
        historyEnabled = true
        writeOutput(buildInputPrompt())
    }

    /**
     * Resolved on each access, so input is evaluated in whichever browser the window holds at that
     * moment.
     */
    private val browserView: BrowserView
        get() {
            return window.browserView
        }

    override fun onInputEntered(input: CharSequence) {
        if (input.isBlank()) {
            writeOutput(buildInputPrompt())
        } else {
            // If anything was written to this view while the evaluation ran, the length no longer
            // matches. In that case a newline goes first, so the reply starts on its own line.
            val oldLength = getLength()
            browserView.evaluateJavascript(input.toString()) { result, error ->
                if (oldLength != getLength()) {
                    writeOutput("\n")
                }

                if (error) {
                    val errorMessage = SpannableString(result)
                    errorMessage.applySpan(ForegroundColorSpan(Color.RED), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    writeOutput(errorMessage)
                    writeOutput("\n")
                } else {
                    writeOutput(buildOutputPrompt())
                    writeOutput(result)
                    writeOutput("\n")
                }
                writeOutput(buildInputPrompt())
            }
        }
    }

    /**
     * Reprints the prompt so the shell still shows an input marker after being cleared.
     */
    override fun clear() {
        super.clear()
        writeOutput(buildInputPrompt())
    }

    companion object {
        /**
         * A new span-bearing string is built on each call, with bold blue covering all three
         * characters of " > ".
         */
        private fun buildInputPrompt(): SpannableString {
            val inputPrompt = SpannableString(" > ")
            inputPrompt.setSpan(ForegroundColorSpan(Color.BLUE), 0, inputPrompt.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            inputPrompt.setSpan(StyleSpan(Typeface.BOLD), 0, inputPrompt.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return inputPrompt
        }

        /**
         * Mirrors the input prompt, but " < " is grey and marks evaluation results.
         */
        private fun buildOutputPrompt(): SpannableString {
            val outputPrompt = SpannableString(" < ")
            outputPrompt.setSpan(ForegroundColorSpan(Color.GRAY), 0, outputPrompt.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            outputPrompt.setSpan(StyleSpan(Typeface.BOLD), 0, outputPrompt.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return outputPrompt
        }
    }
}
