/*
 * Wraps a WebView in a pull-to-refresh layout and forwards its title, page, navigation, console
 * and new-window events to optional listeners. The view registers itself as a JavaScript interface
 * named browserView, and this is how evaluateJavascript returns results. Each call gets an id and
 * stores its callback in a map, and the injected script reports back through onReceiveValue or
 * onReceiveError with that id. Console messages are kept with a timestamp, so a listener set later
 * still receives earlier ones, in order.
 */
package com.daltalin.browser

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import unnamed.Clock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class BrowserView(context: Context): SwipeRefreshLayout(context), SwipeRefreshLayout.OnRefreshListener {
    interface OnTitleReceivedListener {
        fun onTitleReceived(title: String)
    }

    interface OnPageLoadingListener {
        fun onPageLoading(url: String)
    }

    interface OnPageLoadedListener {
        fun onPageLoaded(url: String)
    }

    interface OnShouldOverrideUrlLoadingListener {
        fun onShouldOverrideUrlLoading(url: String): Boolean
    }

    interface OnCreateWindowListener {
        fun onCreateWindow(view: BrowserView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean
    }

    interface OnConsoleMessageListener {
        fun onConsoleMessage(message: ConsoleMessage, time: Long): Boolean
    }

    var onTitleReceivedListener: OnTitleReceivedListener? = null
    var onPageLoadingListener: OnPageLoadingListener? = null
    var onPageLoadedListener: OnPageLoadedListener? = null
    var onShouldOverrideUrlLoadingListener: OnShouldOverrideUrlLoadingListener? = null
    var onCreateWindowListener: OnCreateWindowListener? = null
    var onConsoleMessageListener: OnConsoleMessageListener? = null
        set(value) {
            field = value
            // Replay the messages logged so far to the new listener
            if(value != null) {
                for((message, time) in logs) {
                    value.onConsoleMessage(message, time)
                }
            }
        }

    /**
     * Each console message is stored with its Clock.now() time, in arrival order, and logs exposes
     * the list read-only. Entries are added in ChromeClient and never removed here.
     */
    private val consoleLogs = ArrayList<Pair<ConsoleMessage, Long>>()

    val webView = WebView(context)

    init {
        setOnRefreshListener(this)

        // Initialize the web view
        webView.addJavascriptInterface(this, "browserView")
        webView.webChromeClient = ChromeClient()
        webView.webViewClient = ViewClient()

        with(webView.settings) {
            defaultTextEncodingName = "utf-8"
            javaScriptEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            // Script in file pages may not read content from other origins.
            allowUniversalAccessFromFileURLs = false
            loadWithOverviewMode = true
            // With multiple windows on, window.open and target links reach
            // ChromeClient.onCreateWindow, which defers to onCreateWindowListener.
            setSupportMultipleWindows(true)
        }

        addView(webView)
    }

    val url: String? get() = webView.url

    val logs: List<Pair<ConsoleMessage, Long>> get() = consoleLogs

    fun loadUrl(url: String) {
        // clearCache(false) drops the memory cache but keeps disk files. The same step comes
        // before every load, data load and reload.
        webView.clearCache(false)
        webView.loadUrl(url)
    }

    fun loadData(baseUrl: String, data: String, mimeType: String, encoding: String?, historyUrl: String) {
        webView.clearCache(false)
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    fun reload() {
        webView.clearCache(false)
        webView.reload()
    }

    fun stopLoading() {
        webView.stopLoading()
    }

    fun evaluateJavascript(script: String, callback: (result: String, error: Boolean) -> Unit) {
        // Each call gets a new id, so requests in flight never share a slot in callbackMap.
        val id = requestCounter.incrementAndGet()
        callbackMap[id] = callback

        // The result comes back through the "browserView" JavaScript interface
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // The script is JSON-quoted into a string literal and run by eval inside try/catch.
            // For script 1+1 with id 3, the page calls browserView.onReceiveValue(2, 3), and a
            // thrown error goes to onReceiveError with its message. The direct return value is
            // discarded.
            webView.evaluateJavascript(
                    "try {browserView.onReceiveValue(eval(${JSONObject.quote(script)}), ${id})}catch(e) {browserView.onReceiveError(e.message, ${id})}",
                    IgnoreValueCallback
            )
        } else {
            // Before KitKat there is no WebView.evaluateJavascript, so the same wrapper runs as a
            // javascript: URL.
            webView.loadUrl("javascript:try {browserView.onReceiveValue(eval(${JSONObject.quote(script)}), ${id})}catch(e) {browserView.onReceiveError(e.message, ${id})}")
        }
    }

    private val requestCounter = AtomicInteger()
    private val callbackMap = ConcurrentHashMap<Int, (String, Boolean)->Unit>()

    @JavascriptInterface
    fun onReceiveValue(value: String?, id: Int) {
        // A value for an unknown or already answered id is dropped, and removing the entry makes
        // each callback run at most once. A null value reaches the callback as the text "null".
        callbackMap[id]?.let {function->
            callbackMap.remove(id)
            // The callback is handed to Clock.post rather than run directly on the thread that
            // calls the JavaScript interface.
            Clock.post({function(value ?: "null", false)})
        }
    }

    @JavascriptInterface
    fun onReceiveError(error: String, id: Int) {
        callbackMap[id]?.let {function->
            callbackMap.remove(id)
            Clock.post({function(error, true)})
        }
    }

    fun canGoBack() = webView.canGoBack()

    fun goBack() {webView.goBack()}

    fun canGoForward() = webView.canGoForward()

    fun goForward() {webView.goForward()}

    fun saveState(outState: Bundle) {webView.saveState(outState)}

    fun restoreState(inState: Bundle) {webView.restoreState(inState)}

    override fun onRefresh() {reload()}

    /**
     * This points a WebViewTransport, such as the one carried by the resultMsg of onCreateWindow,
     * at this view's WebView, so the new window loads here.
     */
    fun attachWebView(transport: WebView.WebViewTransport) {transport.webView = webView}

    private object IgnoreValueCallback: ValueCallback<String> {
        override fun onReceiveValue(value: String?) {}
    }

    private inner class ChromeClient: WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            if(title != null) {onTitleReceivedListener?.onTitleReceived(title)}
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // The message is stored before the listener is asked, so logs holds it even when no
            // listener is set. With no listener, false is returned and the WebView's default
            // handling applies.
            val time = Clock.now()
            consoleLogs.add(Pair(consoleMessage, time))
            return onConsoleMessageListener?.onConsoleMessage(consoleMessage, time) ?: false
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // Without a listener, false is returned and no new window is created.
            return onCreateWindowListener?.onCreateWindow(this@BrowserView, isDialog, isUserGesture, resultMsg) ?: false
        }
    }

    private inner class ViewClient: WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            if(url != null) {onPageLoadingListener?.onPageLoading(url)}
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // This ends the refresh spinner started by a pull, whichever load has just finished.
            isRefreshing = false
            if(url != null) {onPageLoadedListener?.onPageLoaded(url)}
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?)
        = if(url == null) false else onShouldOverrideUrlLoadingListener?.onShouldOverrideUrlLoading(url) ?: false
    }
}
