/*
 * Shows web content in a Window through a BrowserView, and can swap itself for an editor window
 * that works on the same URI. init builds the BrowserView and registers this window as its title,
 * loading, loaded, URL-override, new-window and console listener. It then either restores saved
 * WebView state, loads url, or renders the editor's text. BrowserView callbacks keep the title,
 * progress bar and menu items up to date, and console messages are passed on to the registered
 * listeners. While the editor has unsaved changes, navigation is refused and uri refers to the
 * editor's URI.
 */
package com.daltalin.browser

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.WebView
import com.daltalin.app.ui.Window
import com.daltalin.app.util.Savable
import com.daltalin.editor.EditorWindow
import com.daltalin.editor.markup.MarkupEditorWindow
import com.daltalin.ui.Action
import com.daltalin.utils.Build
import com.qamar.terminal.R
import java.io.File
import java.io.IOException
import java.util.Arrays
import unnamed.Clock
import unnamed.EditorRegistry
import unnamed.FileUtils
import unnamed.UriChecker

open class BrowserWindow : Window,
BrowserView.OnTitleReceivedListener,
BrowserView.OnPageLoadingListener,
BrowserView.OnPageLoadedListener,
BrowserView.OnShouldOverrideUrlLoadingListener,
BrowserView.OnCreateWindowListener,
BrowserView.OnConsoleMessageListener,
Savable {
	
	constructor() : super()
	
	
	@Transient lateinit var browserView:BrowserView
		private set
	
	var editor: EditorWindow? = null
	/**
	 * The setter ignores null and any value starting with "data", so a data URL from
	 * loadText(htmlText) leaves the previous url in place.
	 */
	var url: String? = null
		set(value) {
		   if (value != null)
			  if (!value.startsWith("data"))
				 field = value
		}
	
	val webView: WebView
		get() = browserView.webView
	/**
	 * The editor's URI takes priority only while the editor is modified; otherwise the url is
	 * parsed, and the result is null when neither is available.
	 */
	val uri: Uri?
		get() {
		   val editor = editor
		   if (editor != null) {
			  if (editor.isModified)
				 return editor.uri
		   }
		   val url = url
		   if (url != null) {
			  return Uri.parse(url)
		   }
		   return null
		}
	
	/**
	 * Created in init, since a transient field is not restored by deserialization.
	 */
	@Transient private lateinit var onConsoleMessageListeners:ArrayList<BrowserView.OnConsoleMessageListener>
	private var isRestorable = true
	override fun setRestorable(isRestorable:Boolean) {
		this.isRestorable = isRestorable
	}
	
	/**
	 * Requires the flag, a non-null uri, and that UriChecker reports the uri as accessible from
	 * this context.
	 */
	override fun isRestorable(): Boolean {
		val uri = uri
		if (uri != null && isRestorable) {
		   return UriChecker.isAccessible(uri, context)
		}
		return false
	}
	
	/**
	 * Returns true when there is no editor, because only editor text can be unsaved.
	 */
	override fun isSaved(): Boolean {
		return editor == null || editor!!.isSaved()
	}
	
	override fun init() {
		menu.hideItem(R.id.action_stop)
		menu.hideItem(R.id.action_go_back)
		menu.hideItem(R.id.action_go_forward)
		if (title.isEmpty()) {
		   title = "Browser"
		}
		
		// Register and Attach Listeners
		onConsoleMessageListeners = ArrayList<BrowserView.OnConsoleMessageListener>()
		browserView = BrowserView(context)
		browserView.onTitleReceivedListener = this
		browserView.onPageLoadingListener = this
		browserView.onPageLoadedListener = this
		browserView.onShouldOverrideUrlLoadingListener = this
		browserView.onCreateWindowListener = this
		browserView.onConsoleMessageListener = this
		setContent(browserView)
		
		// Load url if there is no restored state
		val bundle = restoreBundle()
		// A saved bundle wins; url is loaded only when there is no bundle and no editor.
		if (bundle != null) {
		   browserView.restoreState(bundle)
		} else if (editor == null) {
		   val url = url
		   if (url != null)
			  loadUrl(url)
		}
		// Renders the editor's text with its URI as the base, which through loadText also sets url
		// to that URI string.
		if (editor != null) {
		   editor!!.restore(context)
		   loadText(editor!!.text.toString(), editor!!.uri.toString())
		}
	}
	
	override fun onSerialize() {
		val bundle = Bundle()
		browserView.saveState(bundle)
		saveBundle(bundle)
		
		// The editor is serialized only when it is initialized. Clearing the markup editor's
		// browser reference during the call keeps this window out of the editor's serialized
		// state; the reference is restored afterwards.
		if (editor == null || !editor!!.isInitialized) return
		(editor as? MarkupEditorWindow)?.setBrowser(null)
		editor!!.onSerialize()
		(editor as? MarkupEditorWindow)?.setBrowser(this)
	}
	
	override fun onDeserialize() {
		// Uses the same detach and reattach steps around the editor as onSerialize.
		if (editor == null) return
		(editor as? MarkupEditorWindow)?.setBrowser(null)
		editor!!.onDeserialize()
		(editor as? MarkupEditorWindow)?.setBrowser(this)
	}
	
	fun loadUri(uri: Uri) {
		url = uri.toString()
		browserView.loadUrl(uri.toString())
	}
	
	fun loadUrl(url: String) {
		this.url = url
		browserView.loadUrl(url)
	}
	
	fun loadFile(file: File) {
		loadUrl("file://" + file.getAbsolutePath())
	}
	
	fun loadFile(file: File, baseUrl: String) {
		// If the read fails, a message is shown, and neither url nor the page changes.
		try {
		   loadText(FileUtils.read(file), baseUrl)
		} catch (e: IOException) {
		   e.printStackTrace()
		   Clock.showMessage(context, "Can't read " + file.getPath())
		}
	}
	
	fun loadText(htmlText: String) {
		// Because the url setter skips data URLs, url keeps pointing at the last real address.
		browserView.loadUrl("data:text/html;charset=UTF-8," + htmlText)
	}
	
	fun loadText(htmlText: String, baseUrl: String) {
		this.url = baseUrl
		// baseUrl serves as both the base URL and the history URL, so relative links resolve
		// against it.
		browserView.loadData(baseUrl, htmlText, "text/html", null, baseUrl)
	}
	
	fun addOnConsoleMessageListener(listener: BrowserView.OnConsoleMessageListener, skipLogs: Boolean = false) {
		onConsoleMessageListeners.add(listener)
		// Unless skipLogs is set, each earlier log entry is replayed to the new listener so that
		// it sees messages sent before it joined.
		if (!skipLogs) {
		   val logs = browserView.logs
		   for (log in logs) {
			  listener.onConsoleMessage(log.first, log.second)
		   }
		}
	}
	
	fun removeOnConsoleMessageListener(listener: BrowserView.OnConsoleMessageListener) {
		onConsoleMessageListeners.remove(listener)
	}
	
	fun open(url: String) {
		loadUrl(url)
		open()
	}
	
	fun open(file: File) {
		loadFile(file)
		open()
	}
	
	override fun onTitleReceived(title: String) {
		// A "*" prefix marks unsaved editor changes.
		this.title = if (editor != null && editor!!.isModified) "*" + title else title
	}
	
	override fun onPageLoading(url: String) {
		this.url = url
		enableProgressBar(true)
		menu.showItem(R.id.action_stop)
		menu.hideItem(R.id.action_reload)
	}
	
	override fun onPageLoaded(url: String) {
		enableProgressBar(false)
		menu.hideItem(R.id.action_stop)
		menu.showItem(R.id.action_reload)
		if (browserView.canGoBack()) {
		   menu.showItem(R.id.action_go_back)
		} else {
		   menu.hideItem(R.id.action_go_back)
		}
		if (browserView.canGoForward()) {
		   menu.showItem(R.id.action_go_forward)
		} else {
		   menu.hideItem(R.id.action_go_forward)
		}
	}
	
	override fun onShouldOverrideUrlLoading(url: String): Boolean {
		// Returning true cancels the navigation. That happens while there are unsaved edits, or
		// when the current page came from a content URI; otherwise false lets the WebView load the
		// URL.
		if (editor != null && editor!!.isModified) {
		   Clock.showMessage(context, "Save your changes first")
		} else {
		   val uri = uri
		   if (uri?.scheme == "content") {
			  Clock.showMessage(context, "Open the file inside the app to open this url")
		   } else {
			  return false
		   }
		}
		return true
	}
	
	override fun onCreateWindow(browserView: BrowserView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
		// The new WebView is handed over through the transport; sendToTarget delivers it only
		// after attachWebView has run.
		val transport  = resultMsg.obj as WebView.WebViewTransport
		if (! isDialog ) {
		   val window = BrowserWindow()
		   window.init(context)
		   window.browserView.attachWebView(transport)
		   window.open()
		} else {
		   val dialog = BrowserDialog(context)
		   dialog.browserView.attachWebView(transport)
		   dialog.open()
		}
		resultMsg.sendToTarget()
		return true
	}
	
	override fun onConsoleMessage(message: ConsoleMessage, time: Long):Boolean {
		for (listener in onConsoleMessageListeners) {
		   listener.onConsoleMessage(message, time)
		}
		return true
	}
	
	@Action(title = R.string.reload, id = R.id.action_reload, icon = R.drawable.ic_refresh_black_24dp, order = 3, showAsAction = Action.ShowAsAction.ALWAYS) private fun Reload() {
		reload()
	}
	
	fun reload() {
		if (editor != null && editor!!.isModified) {
		   // Re-renders the unsaved editor text rather than reloading from the source, which would
		   // discard the edits; url must be non-null here.
		   loadText(editor!!.text.toString(), url!!)
		} else {
		   browserView.reload()
		}
	}
	
	@Action(title = R.string.edit, showAsAction = Action.ShowAsAction.ALWAYS, icon = R.drawable.ic_edit_black_24dp, order = 1) @Build( packages = ["com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.web", "com.qamar.editor.html", "com.qamar.editor"] ) private fun Edit() {
		val uri = uri
		if (uri != null) {
		
		   // Check scheme
		   val acceptedSchemes = Arrays.asList<String>(
		   ContentResolver.SCHEME_FILE,
		   ContentResolver.SCHEME_CONTENT)
		   // The scheme is checked only when no editor exists yet; an existing editor is reused
		   // whatever the scheme.
		   if (!acceptedSchemes.contains(uri.scheme) && editor == null) {
			  Clock.showMessage(context, "Unsupported scheme "+uri.scheme)
			  return
		   }
		
		   // Create Editor
		   if (editor == null) {
			  val registry = context.getService(EditorRegistry::class.java)
			  // Prefers a registered editor for this URI and falls back to a plain EditorWindow.
			  editor = registry.findEditor(uri)
			  if (editor == null)
				 editor = EditorWindow(uri)
			  
			  editor!!.init(context)
			  (editor as? MarkupEditorWindow)?.setBrowser(this)
		   }
		
		   // Open Editor
		   windowManager.replaceWindow(this, editor!!)
		} else {
		   Clock.showMessage(context, "Error no url")
		}
	}
	
	@Action(title = R.string.stop, id = R.id.action_stop, icon = R.drawable.ic_stop_black_24dp, order = 3, showAsAction = Action.ShowAsAction.ALWAYS) private fun Stop() {
		browserView.stopLoading()
	}
	
	@Action(title = R.string.back, id = R.id.action_go_back, icon = R.drawable.ic_arrow_back_black_24dp, order = 1) private fun GoBack() {
		// Back and forward are refused while there are unsaved edits, since the page shows the
		// editor's text.
		if (editor != null && editor!!.isModified) {
		   Clock.showMessage(context, "Save your changes first")
		} else {
		   browserView.goBack()
		}
	}
	
	@Action(title = R.string.forward, id = R.id.action_go_forward, icon = R.drawable.ic_arrow_forward_black_24dp, order = 2) private fun GoForward() {
		if (editor != null && editor!!.isModified) {
		   Clock.showMessage(context, "Save your changes first")
		} else {
		   browserView.goForward()
		}
	}
	
	companion object {
		
		/**
		 * Used for Java serialization of this window.
		 */
		private const val serialVersionUID = 8L
	}
}
