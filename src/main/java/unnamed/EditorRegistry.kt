/*
 * Receives view and edit intents for file and content URIs and picks a window in a fixed order.
 * First comes a window already open on the same URI, then a layout preview, then the editor mapped
 * to the name's extension, then the plain editor for anything that reads as text.
 * VisibilityChecker can switch an editor off, which sends its files to the plain editor. receive
 * returns false, leaving the intent unhandled here, when there is no URI or the content isn't
 * text.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.IntentFilter
import com.daltalin.app.core.IntentReceiver
import com.daltalin.app.ui.Window
import com.daltalin.editor.EditorView
import com.daltalin.editor.EditorWindow
import com.daltalin.editor.c.CEditorWindow
import com.daltalin.editor.groovy.GroovyEditorWindow
import com.daltalin.editor.java.JavaEditorWindow
import com.daltalin.editor.javascript.JavaScriptEditorWindow
import com.daltalin.editor.markup.MarkupEditorWindow
import com.daltalin.editor.markup.XmlEditorWindow
import com.daltalin.editor.objectivec.ObjectiveCEditorWindow
import com.daltalin.editor.python.PythonEditorWindow
import com.daltalin.editor.shellscript.ShellScriptEditorWindow
import com.daltalin.editor.swift.SwiftEditorWindow
import com.daltalin.layouteditor.LayoutEditorWindow
import java.io.File

/**
 * Opens files and content URIs in the editor for their type: a window already open on the URI is
 * shown again, else a new one opens. A type whose editor this build leaves out, and any other
 * text, opens in the plain editor; a layout of an Android project opens as a preview.
 */
class EditorRegistry(context: AppContext) : BaseModule(context), IntentReceiver {

    /**
     * Each editor class appears once even where several extensions share it, as c and h do.
     */
    override val windowClasses: List<Class<*>> = listOf(EditorWindow::class.java) + editors.values.distinct()

    @IntentFilter(actions = [Intent.ACTION_VIEW, Intent.ACTION_EDIT], schemes = ["file", "content"])
    override fun receive(intent: Intent): Boolean {
        val uri = intent.data ?: return false

        // An editor window matches on its URI; a layout window matches on its file turned into a
        // file URI.
        val open = context.windows.firstOrNull {
            (it is EditorWindow && it.uri == uri) || (it is LayoutEditorWindow && Uri.fromFile(it.file) == uri)
        }
        if (open != null) {
            open.open()
            return true
        }

        // If the content isn't text, receive returns false from inside this expression.
        val window: Window = layoutOf(uri)?.let { LayoutEditorWindow(it) }
            ?: findEditor(uri)
            ?: (if (isText(uri)) EditorWindow(uri) else return false)
        // init comes before open, so the window has its context when it opens.
        window.init(context)
        window.open()
        return true
    }

    /** A new editor window of the URI's type, or null when the plain editor is the one. */
    fun findEditor(uri: Uri): EditorWindow? {
        // A content URI's path needn't end in the file's name, so its display name is asked for
        // instead.
        val name = if (uri.scheme == "file") uri.lastPathSegment ?: "" else UriChecker.getDisplayName(context, uri)
        // E.g. "Main.JAVA" gives "java"; a name without a dot gives "", which has no entry.
        val editor = editors[name.substringAfterLast('.', "").lowercase()] ?: return null
        if (!VisibilityChecker.isEnabled(context, editor)) return null
        // Each editor class needs a public constructor that takes a Uri, or this throws.
        return editor.getConstructor(Uri::class.java).newInstance(uri)
    }

    /** The file of a layout (res/layout…/name.xml) in a folder with an AndroidManifest.xml above it. */
    private fun layoutOf(uri: Uri): File? {
        if (uri.scheme != "file" || !VisibilityChecker.isEnabled(context, LayoutEditorWindow::class.java)) return null
        val file = File(uri.path ?: return null)
        // E.g. /p/app/res/layout-land/main.xml matches; a file one folder deeper under layout does
        // not.
        if (!file.path.matches(Regex(".*/res/layout[^/]*/[^/]+\\.xml"))) return null
        return if (FileLocator.findUpward("AndroidManifest.xml", file) != null) file else null
    }

    /** Whether the URI holds text: a readable start without NUL bytes. */
    private fun isText(uri: Uri): Boolean = try {
        val start = ByteArray(4096)
        // One read of at most 4096 bytes. An empty stream gives -1, which makes the range empty,
        // so the content counts as text.
        val length = EditorView.openInput(context, uri).use { it.read(start) }
        (0 until length).none { start[it] == 0.toByte() }
    } catch (e: Exception) {
        // Any failure to open or read counts as not text.
        false
    }

    companion object {
        /** The editor of each file extension. */
        val editors: Map<String, Class<out EditorWindow>> = mapOf(
            "sh" to ShellScriptEditorWindow::class.java,
            "c" to CEditorWindow::class.java,
            "h" to CEditorWindow::class.java,
            "js" to JavaScriptEditorWindow::class.java,
            "html" to MarkupEditorWindow::class.java,
            "htm" to MarkupEditorWindow::class.java,
            "xml" to XmlEditorWindow::class.java,
            "java" to JavaEditorWindow::class.java,
            "groovy" to GroovyEditorWindow::class.java,
            "gradle" to GroovyEditorWindow::class.java,
            "m" to ObjectiveCEditorWindow::class.java,
            "py" to PythonEditorWindow::class.java,
            "swift" to SwiftEditorWindow::class.java
        )
    }
}
