/*
 * Opens sample files of several code types through the ACTION_VIEW receiver. It checks that each
 * file gets its own editor class, that the character at offset 1 is coloured, and that a typed
 * bracket is closed. It then checks JavaScript syntax errors shown as gutter symbols, the
 * highlighting setting, and which window, if any, a file opened again, an unlisted type or a
 * binary file gets. colorAt finds a colour by applying the last character style span to a fresh
 * TextPaint, so it reports whatever colour any such span draws.
 */
package com.daltalin.editor.code

import android.content.Intent
import android.graphics.Color
import android.text.Selection
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.editor.EditorWindow
import com.daltalin.editor.SymbolView
import com.daltalin.editor.c.CEditorWindow
import com.daltalin.editor.javascript.JavaScriptEditorWindow
import com.daltalin.editor.markup.MarkupEditorWindow
import com.daltalin.editor.markup.XmlEditorWindow
import com.daltalin.ide.Problem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.SettingsModule
import java.io.File

/** The colour the text at [index] is drawn in, or null if none is set. */
internal fun Spanned.colorAt(index: Int): Int? = getSpans(index, index + 1, CharacterStyle::class.java).lastOrNull()
    ?.let { TextPaint().apply { it.updateDrawState(this) }.color }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CodeEditorsTest {

    @Test
    fun codeFilesOpenInTheirEditorsHighlightCloseBracketsAndShowScriptErrors() {
        val app = App()
        // Each triple is a file name, its sample code and the editor class expected for it.
        val samples = listOf(
            Triple("a.c", "int f", CEditorWindow::class.java),
            Triple("a.js", "var f", JavaScriptEditorWindow::class.java),
            Triple("a.html", "<p>f", MarkupEditorWindow::class.java),
            Triple("a.xml", "<a>f", XmlEditorWindow::class.java))
        for ((name, code, editor) in samples) {
            val file = File(AppContext.userHome, name).apply { writeText(code) }
            app.context.resolveReceiver(Intent.ACTION_VIEW, file)
            app.idle()
            val window = app.context.windows.single { it is EditorWindow && it.file == file } as EditorWindow
            assertEquals(name, editor, window.javaClass)
            val text = window.text
            // Offset 1 is inside "int" and "var" and just after the "<" of the tags, and every
            // sample expects the same colour value there.
            assertEquals(name, -16777088, text.colorAt(1))
            window.editorView.editor.requestFocus()
            Selection.setSelection(text, text.length)
            // Typing "(" at the end inserts "()" and leaves the cursor between them, one before
            // the end.
            app.type("(")
            assertEquals(name, "$code()", text.toString())
            assertEquals(name, text.length - 1, window.cursor)
        }

        // Rhino finds the syntax error: a red symbol beside its line, whose tap tells it.
        val file = File(AppContext.userHome, "bad.js").apply { writeText("var a = 1;\nvar = 2;\n") }
        app.context.resolveReceiver(Intent.ACTION_VIEW, file)
        val window = app.context.windows.single { it is EditorWindow && it.file == file } as EditorWindow
        val symbols = window.editorView.lineNumbers.symbolView
        // The error symbol appears only after the script has been checked, so the test waits for
        // the first child of the symbol view.
        app.idle(60) { symbols.childCount > 0 }
        val image = symbols.getChildAt(0) as SymbolView.SymbolImageView
        // The line is zero-based: 1 is "var = 2;", the broken line.
        assertEquals(1, image.line)
        assertEquals(Color.RED, image.symbols[0].color)
        image.performClick()
        // Tapping the symbol toasts the message of its last symbol's Problem.
        assertEquals((image.symbols.last().data as Problem).getMessage(), ShadowToast.getTextOfLatestToast())
        app.screenshot("javascript-error")

        // The Editor settings' highlighting switch takes the colours away.
        val settings = app.context.getService(SettingsModule::class.java)
        // Before the switch, the start of "var" is coloured.
        assertEquals(-16777088, window.text.colorAt(0))
        app.idle(30) { settings.getSettings().find("Editor.Enable highlighting") != null }
        // Turning the switch off takes away the colour spans, so colorAt finds none at offset 0.
        settings.getSettings().find("Editor.Enable highlighting")!!.setValue(false)
        app.idle()
        assertNull(window.text.colorAt(0))

        // The same file again shows its window; a type this build leaves out opens in the plain
        // editor; a file that is not text opens in none.
        app.context.resolveReceiver(Intent.ACTION_VIEW, File(AppContext.userHome, "a.c"))
        // Opening a.c again shows its existing window instead of adding a second CEditorWindow.
        assertEquals(1, app.context.windows.count { it is CEditorWindow })
        val python = File(AppContext.userHome, "a.py").apply { writeText("x") }
        app.context.resolveReceiver(Intent.ACTION_VIEW, python)
        assertEquals(EditorWindow::class.java, app.context.windows.single { it is EditorWindow && it.file == python }.javaClass)
        // These bytes include a zero, unlike the text samples, and no editor window opens for this
        // file.
        val binary = File(AppContext.userHome, "a.bin").apply { writeBytes(byteArrayOf(1, 0, 2)) }
        app.context.resolveReceiver(Intent.ACTION_VIEW, binary)
        assertTrue(app.context.windows.none { it is EditorWindow && it.file == binary })
        app.close()
    }
}
