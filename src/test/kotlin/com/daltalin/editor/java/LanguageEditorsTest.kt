/*
 * Makes each language's editor by reflection from EditorRegistry, keyed by the file's extension,
 * opens a short sample and checks exactly which pieces of text are coloured. It then types a
 * newline at the end of the sample to check indentation. Every sample ends with a line that opens
 * a block, so the new line must get four spaces.
 */
package com.daltalin.editor.java

import android.net.Uri
import android.text.Selection
import android.text.style.CharacterStyle
import com.daltalin.app.core.App
import com.daltalin.editor.EditorWindow
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.EditorRegistry

/**
 * The Groovy, Objective-C, Python and Swift editors, made as EditorRegistry makes the editor of a
 * file's type, colour their keywords, strings and comments, and indent the line after a block opens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LanguageEditorsTest {
    @Test
    fun editorsHighlightAndIndentTheirSamples() {
        val app = App()
        val samples = listOf(
            Triple("a.groovy", "def s = 'x' // c\nclass A {", listOf("def", "'x'", "// c", "class")),
            Triple("a.m", "@interface A : NSObject\nint f() { return \"s\";", listOf("@interface ", "int", "return", "\"s\"")),
            Triple("a.py", "# c\ndef f(x):", listOf("# c\n", "def")),
            Triple("a.swift", "// c\n/* b */ let s = \"x\"\nfunc f() {", listOf("// c", "/* b */", "let", "\"x\"", "func")))
        for ((name, code, coloured) in samples) {
            val uri = Uri.fromFile(File(app.activity.filesDir, name).apply { writeText(code) })
            // The constructor that takes a Uri is looked up by reflection, and getValue throws if
            // the extension has no editor.
            val window: EditorWindow = EditorRegistry.editors.getValue(name.substringAfter('.'))
                .getConstructor(Uri::class.java).newInstance(uri)
            window.init(app.context)
            window.open()
            app.idle()
            val text = window.text
            val spans = text.getSpans(0, text.length, CharacterStyle::class.java)
            // Span texts are sorted by where they first occur, so the order getSpans returns does
            // not matter; the Python comment's span takes its newline and "@interface " its
            // trailing space.
            assertEquals(name, coloured, spans.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }.sortedBy { text.indexOf(it) })
            // Advances the main looper by 100 ms so that pending drawing is done before the
            // screenshot.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100)
            app.screenshot("editor-" + name.substringAfter('.'))
            window.editorView.editor.requestFocus()
            Selection.setSelection(text, text.length)
            app.type("\n")
            assertEquals(name, code + "\n    ", text.toString())
        }
        app.close()
    }
}
