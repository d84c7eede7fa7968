/*
 * Exercises the browser windows on Robolectric's shadow WebView, extended here to count
 * stopLoading. The test drives page-lifecycle callbacks by hand through the WebViewClient and
 * WebChromeClient the app installed. It then checks which action bar items show, that clicks reach
 * the WebView, that window.open requests become new windows or dialogs, and that an editor's
 * unsaved HTML is previewed with its file as base URL.
 */
package com.daltalin.browser

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.find
import com.daltalin.editor.markup.MarkupEditorWindow
import com.qamar.terminal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File

/** Robolectric's WebView, which also counts stopLoading. */
@Implements(WebView::class)
class StoppingWebView : ShadowWebView() {
    /**
     * Incremented by each stopLoading call on the WebView.
     */
    var stops = 0

    /**
     * Replaces WebView.stopLoading in this shadow, so stopping only counts.
     */
    @Implementation
    protected fun stopLoading() { stops++ }
}

/**
 * Installs StoppingWebView for every WebView in the test, which lets shadowOf results be cast to
 * it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StoppingWebView::class])
class BrowserTest {

    @Test
    fun theAboutPageAndBrowserWindowsLoadAndNavigateInTheWebView() {
        val app = App()

        // About, from the window menu: a dialog on about.html under the title "About"
        app.menu("About")
        val dialog = ShadowDialog.getLatestDialog()
        val about = dialog.window!!.decorView.find<BrowserView>()!!.webView
        assertEquals("file://${AppContext.etc}/text/about.html", shadowOf(about).lastLoadedUrl)
        assertTrue(File(AppContext.etc, "text/about.html").isFile && File(AppContext.etc, "text/third_party.html").isFile && dialog.isShowing)
        assertEquals("About", dialog.window!!.decorView.find<Toolbar>()!!.title.toString())
        // Its scripts keep to the page's own origin
        assertFalse(about.settings.allowUniversalAccessFromFileURLs)

        // A file in a browser window; the page loads as the WebView reports it
        val page = File(AppContext.userHome, "page.html").apply { writeText("<html><p>saved</p></html>") }
        val browser = BrowserWindow()
        browser.init(app.context)
        val web = shadowOf(browser.webView) as StoppingWebView
        val menu = browser.actionBar.menu
        fun shown(id: Int) = !menu.isHidden(menu.findActionById(id)!!)
        fun click(id: Int) = menu.findActionById(id)!!.runOnClick()
        // Makes the shadow fire the page-started and page-finished callbacks on each load, so the
        // first load settles the bar's state.
        web.performSuccessfulPageLoadClientCallbacks()
        browser.loadFile(page)
        browser.open()
        app.idle()
        assertEquals("file://$page", web.lastLoadedUrl)
        assertTrue(shown(R.id.action_reload))
        assertFalse(shown(R.id.action_stop) || shown(R.id.action_go_back) || shown(R.id.action_go_forward))

        // While a page loads Stop replaces Reload; a link followed gives Back, Back gives Forward
        web.performNoPageLoadClientCallbacks()
        // Automatic callbacks are now off, so the test reports each page start and finish to the
        // client itself.
        web.webViewClient.onPageStarted(browser.webView, "file://$page#more", null)
        assertTrue(shown(R.id.action_stop) && !shown(R.id.action_reload))
        click(R.id.action_stop)
        assertEquals(1, web.stops)
        // Two history entries make a back step possible once the finish is reported.
        web.pushEntryToHistory("file://$page")
        web.pushEntryToHistory("file://$page#more")
        web.webViewClient.onPageFinished(browser.webView, "file://$page#more")
        assertTrue(shown(R.id.action_go_back) && !shown(R.id.action_go_forward) && !shown(R.id.action_stop))
        click(R.id.action_go_back)
        // After going back, the finish is reported for whatever URL the WebView now holds.
        web.webViewClient.onPageFinished(browser.webView, browser.webView.url)
        assertEquals(1, web.goBackInvocations)
        assertTrue(shown(R.id.action_go_forward) && !shown(R.id.action_go_back))
        click(R.id.action_go_forward)
        assertEquals(1, web.goForwardInvocations)
        click(R.id.action_reload)
        assertEquals(1, web.reloadInvocations)

        // An address, as windows that take a url open
        val site = BrowserWindow()
        site.init(app.context)
        site.open("https://example.org/")
        assertEquals("https://example.org/", shadowOf(site.webView).lastLoadedUrl)

        // A page's window.open() gets an open window (a dialog when asked); its WebView goes back by the message
        fun popup(dialog: Boolean): WebView? {
            // The app fills the transport carried in the message's obj with the new window's
            // WebView, which is read back after idling.
            val transport = browser.webView.WebViewTransport()
            // The two Boolean arguments are isDialog and isUserGesture; the latter is always true
            // here.
            web.webChromeClient.onCreateWindow(browser.webView, dialog, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport })
            app.idle()
            return transport.webView
        }
        val opened = popup(false)
        assertTrue(app.context.windows.single { it is BrowserWindow && it.webView === opened }.isOpen)
        val popupDialog = popup(true)
        assertTrue(ShadowDialog.getLatestDialog().isShowing && ShadowDialog.getLatestDialog().window!!.decorView.find<BrowserView>()!!.webView === popupDialog)

        // The unsaved text of an HTML file's editor, with the file as base so its links resolve
        app.context.resolveReceiver(Intent.ACTION_VIEW, page)
        val editor = app.context.getWindow(MarkupEditorWindow::class.java)!!
        editor.text.insert(editor.text.indexOf("</html>"), "<p>unsaved</p>")
        assertTrue(editor.isModified)
        val preview = BrowserWindow()
        // The editor link is set both ways before init, so the preview loads the editor's text
        // instead of the file.
        preview.editor = editor
        editor.setBrowser(preview)
        preview.init(app.context)
        preview.open()
        val loaded = shadowOf(preview.webView).lastLoadDataWithBaseURL
        assertEquals("file://$page", loaded.baseUrl)
        assertEquals("<html><p>saved</p><p>unsaved</p></html>", loaded.data)
        editor.text.insert(0, "<!DOCTYPE html>")
        preview.actionBar.menu.findActionById(R.id.action_reload)!!.runOnClick()
        // Reload must pick up the later edit, giving the doctype followed by the earlier data.
        assertEquals("<!DOCTYPE html>" + loaded.data, shadowOf(preview.webView).lastLoadDataWithBaseURL.data)
        app.close()
    }
}
