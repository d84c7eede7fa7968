/*
 * Shows a BrowserView as the content of an action-bar dialog that loads a web URL or a local file
 * and then opens. The dialog registers itself as the view's title, loading and loaded listener.
 * Its title follows the page title, and the progress bar runs from page start to page finish. The
 * action bar back button steps back through the web history.
 */
package com.daltalin.browser

import android.view.View
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Dialog
import java.io.File

class BrowserDialog(appContext: AppContext): Dialog(appContext),
        BrowserView.OnTitleReceivedListener,
        BrowserView.OnPageLoadingListener,
        BrowserView.OnPageLoadedListener {
    @Transient
    val browserView = BrowserView(context)

    init {
        enableActionBar()
        title = "Browser"

        browserView.onTitleReceivedListener = this
        browserView.onPageLoadingListener = this
        browserView.onPageLoadedListener = this
        setContent(browserView)

        val backButton = actionBar.backButton
        backButton.visibility = View.VISIBLE
        backButton.setOnClickListener {
            browserView.goBack()
        }
    }

    fun setUrl(url: String) {
        browserView.loadUrl(url)
    }

    fun setFile(path: String) {
        setUrl("file://$path")
    }

    fun setFile(file: File) {
        setFile(file.absolutePath)
    }

    fun open(url: String) {
        setUrl(url)
        open()
    }

    fun open(file: File) {
        setFile(file)
        open()
    }

    override fun onTitleReceived(title: String) {
        this.title = title
    }

    override fun onPageLoading(url: String) {
        enableProgressBar(true)
    }

    override fun onPageLoaded(url: String) {
        enableProgressBar(false)
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
