/*
 * Stacks a JavaScript shell above a console log, split by a one-dp divider, and keeps one attached
 * browser whose console messages go to the log. Init picks the first BrowserWindow among the
 * current windows, or failing that the browser of the first MarkupEditorWindow, and subscribes to
 * it. Whenever another such window becomes visible, the window moves its subscription there and
 * empties the log. Shell input is evaluated through browserView, which falls back to a blank
 * default BrowserView while no browser is attached. Clearing stamps a time that the log view uses
 * to discard earlier messages.
 */
package com.daltalin.jsconsole

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.webkit.ConsoleMessage
import com.daltalin.app.ui.Window
import com.daltalin.app.ui.WindowManager
import com.daltalin.app.ui.WindowSlot
import com.daltalin.browser.BrowserView
import com.daltalin.browser.BrowserWindow
import com.daltalin.editor.markup.MarkupEditorWindow
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.ui.Action
import com.qamar.terminal.R
import unnamed.Clock

class JSConsoleWindow : Window(),
    WindowManager.OnWindowVisibleListener,
    BrowserView.OnConsoleMessageListener {

    /**
     * The views are transient, so serialization leaves them out and init() rebuilds them.
     */
    @Transient
    private lateinit var shellView: JSShellView
    @Transient
    private lateinit var logView: JSLogView
    @Transient
    private lateinit var defaultBrowserView: BrowserView

    var browser: BrowserWindow? = null

    /**
     * Stays 0 until the first clear, so the log view's time check lets every message with a
     * non-negative time through.
     */
    var lastCleared = 0L

    override fun init() {
        super.init()
        defaultBrowserView = BrowserView(context)
        defaultBrowserView.loadUrl("about:blank")
        title = "JSConsole"

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL

        shellView = JSShellView(this)
        // Zero height with weight 0.5 on both panes splits the space left after the divider evenly
        // between them.
        root.addView(shellView, LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f))

        val divider = View(context)
        divider.setBackgroundColor(Color.GRAY)
        root.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, Clock.dpToPx(context, 1).toInt())

        logView = JSLogView(this)
        root.addView(logView, LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f))

        setContent(root)

        windowManager.addVisibleListener(this)

        val windows = windowManager.getCurrentWindows()
        // A BrowserWindow takes precedence over a markup editor. If neither is found, or the
        // editor's browser is null, browser stays null.
        browser = windows.firstOrNull {
            it is BrowserWindow
        } as BrowserWindow? ?: (windows.firstOrNull {
            it is MarkupEditorWindow
        } as MarkupEditorWindow?)?.browser

        browser?.addOnConsoleMessageListener(this)
    }

    override val preferredSlot: WindowManager.SlotId
        get() = WindowManager.SlotId.SLOT_BOTTOM

    // What init registered goes with the window, so a closed console gets no more events.
    override fun onClose() {
        windowManager.removeVisibleListener(this)
        browser?.removeOnConsoleMessageListener(this)
    }

    override fun onConsoleMessage(message: ConsoleMessage, time: Long): Boolean {
        return logView.onConsoleMessage(message, time)
    }

    /**
     * Windows other than browser or markup windows are ignored, as are markup windows without a
     * browser. The old subscription is dropped before the new one is added, so messages are not
     * logged twice, even when the same browser reappears.
     */
    override fun onWindowVisible(window: Window, slot: WindowSlot) {
        val browser = if (window is BrowserWindow) {
            window
        } else if (window is MarkupEditorWindow) {
            window.browser
        } else return

        if (browser == null) return

        this.browser?.removeOnConsoleMessageListener(this)

        logView.clear()
        browser.addOnConsoleMessageListener(this)

        this.browser = browser
    }

    val browserView: BrowserView
        get() = browser?.browserView ?: defaultBrowserView

    /**
     * Empties both panes and records the clear time, so the log drops messages stamped before it.
     */
    @Action(icon = R.drawable.dr_delete, title = R.string.clear)
    private fun clear() {
        shellView.clear()
        logView.clear()
        lastCleared = Clock.now()
    }

    /**
     * Sizes from 10 to 30, default 15, go to both panes alike.
     */
    @PossibleValues(values = [10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30])
    @Setting(category = "Console", defaultInt = 15)
    fun setTextSize(size: Int) {
        logView.setTextSize(size.toFloat())
        shellView.setTextSize(size.toFloat())
    }

    companion object {
        private val serialVersionUID = 2L
    }
}
