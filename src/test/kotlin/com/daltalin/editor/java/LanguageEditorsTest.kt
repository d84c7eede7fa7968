package com.daltalin.editor.java

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Selection
import android.text.style.CharacterStyle
import com.daltalin.app.core.AppActivity
import com.daltalin.editor.EditorWindow
import com.daltalin.editor.groovy.GroovyEditorWindow
import com.daltalin.editor.objectivec.ObjectiveCEditorWindow
import com.daltalin.editor.python.PythonEditorWindow
import com.daltalin.editor.swift.SwiftEditorWindow
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Groovy, Objective-C, Python and Swift editors colour their keywords, strings and comments,
 * and indent the line after a block opens.
 */
@RunWith(RobolectricTestRunner::class)
class LanguageEditorsTest {
    @Test
    fun editorsHighlightAndIndentTheirSamples() {
        val controller = Robolectric.buildActivity(AppActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val installing = controller.get()
        val deadline = System.currentTimeMillis() + 60_000
        while (controller.get() === installing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val activity = controller.get()
        val samples = listOf(
            Triple("a.groovy", "def s = 'x' // c\nclass A {", listOf("def", "'x'", "// c", "class")),
            Triple("a.m", "@interface A : NSObject\nint f() { return \"s\";", listOf("@interface ", "int", "return", "\"s\"")),
            Triple("a.py", "# c\ndef f(x):", listOf("# c\n", "def")),
            Triple("a.swift", "// c\n/* b */ let s = \"x\"\nfunc f() {", listOf("// c", "/* b */", "let", "\"x\"", "func")))
        for ((name, code, coloured) in samples) {
            val uri = Uri.fromFile(File(activity.filesDir, name).apply { writeText(code) })
            val window: EditorWindow = when (name.substringAfter('.')) {
                "groovy" -> GroovyEditorWindow(uri)
                "m" -> ObjectiveCEditorWindow(uri)
                "py" -> PythonEditorWindow(uri)
                else -> SwiftEditorWindow(uri)
            }
            window.init(activity.appContext)
            window.open()
            shadowOf(Looper.getMainLooper()).idle()
            val text = window.text
            val spans = text.getSpans(0, text.length, CharacterStyle::class.java)
            assertEquals(name, coloured, spans.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }.sortedBy { text.indexOf(it) })
            Selection.setSelection(text, text.length)
            window.editorView.insertText("\n")
            assertEquals(name, code + "\n    ", text.toString())
        }
        controller.pause().stop().destroy()
    }
}
