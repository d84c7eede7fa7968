/*
 * Exercises the plain text editor from opening through the command server to editing, saving,
 * undo, cursor keys, the line, find and replace dialogs, settings and restoring unsaved text. The
 * title carries a leading asterisk while the text differs from the file, so most steps check it
 * together with the text. One window object serves until the activity is recreated or the window
 * closes, after which it is looked up again among the context's windows.
 */
package com.daltalin.editor

import android.content.Intent
import android.text.Selection
import android.widget.EditText
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.SettingsModule
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorWindowTest {

    @Test
    fun textFile() {
        val app = App()
        val file = File(AppContext.userHome, "note.txt")
        file.writeText("one\ntwo\nthree\n")

        // Opened as the shell's tools ask for it, through the command server.
        app.command("open ${file.path}")
        // The command is handled later, so the test waits until an EditorWindow exists before
        // taking the only one.
        app.idle(10) { app.context.windows.any { it is EditorWindow } }
        var window = app.context.windows.single { it is EditorWindow } as EditorWindow
        assertEquals(EditorWindow::class.java, window.javaClass)
        assertEquals("note.txt", window.title)

        window.editorView.editor.requestFocus()
        app.type("A")
        assertEquals("*note.txt", window.title)
        app.action(window, "Save")
        // The saved text shows that the typed A landed after the file's final newline.
        assertEquals("one\ntwo\nthree\nA", file.readText())
        assertEquals("note.txt", window.title)

        app.click("Undo")
        assertEquals("one\ntwo\nthree\n", window.text.toString())
        assertEquals("*note.txt", window.title)
        app.click("Redo")
        assertEquals("one\ntwo\nthree\nA", window.text.toString())

        window.cursor = 0
        app.click("Right")
        assertEquals(1, window.cursor)
        app.click("Left")
        assertEquals(0, window.cursor)
        app.click("Down")
        assertEquals(1, window.layout!!.getLineForOffset(window.cursor))
        app.click("Up")
        assertEquals(0, window.layout!!.getLineForOffset(window.cursor))
        window.cursor = 0
        // Tab at offset 0 inserts a tab character, which then stays at the start of the text in
        // every later check.
        app.click("Tab")
        assertEquals("\tone\ntwo\nthree\nA", window.text.toString())

        app.action(window, "Jump to line")
        field(com.qamar.terminal.R.id.line_number, app).requestFocus()
        app.type("3")
        app.click("Go")
        assertEquals(window.text.indexOf("three"), window.cursor)

        window.cursor = 0
        app.action(window, "Find")
        field(com.qamar.terminal.R.id.find_text, app).requestFocus()
        app.type("TWO")
        app.click("Next")
        // Searching "TWO" finds "two", so the search ignores case, and the match is selected from
        // the cursor to the selection end.
        assertEquals("two", window.text.substring(window.cursor, Selection.getSelectionEnd(window.text)))

        app.action(window, "Find and replace")
        field(com.qamar.terminal.R.id.find_text, app).requestFocus()
        app.type("e")
        field(com.qamar.terminal.R.id.replace_text, app).requestFocus()
        app.type("E")
        app.click("All")
        // All replaces every lower-case "e": "one" becomes "onE" and "three" becomes "thrEE",
        // while "two" and the tab are left alone.
        assertEquals("\tonE\ntwo\nthrEE\nA", window.text.toString())

        // The editor settings, changed as the settings window changes them.
        val settings = app.context.getService(SettingsModule::class.java)
        // The editor settings appear later, so the test waits for the entry before setting it.
        app.idle(30) { settings.getSettings().find("Editor.Text size") != null }
        settings.getSettings().find("Editor.Text size")!!.setValue(30)
        // The value is in scaled pixels: 30 times scaledDensity gives the editor's text size in
        // pixels.
        assertEquals(30f * app.activity.resources.displayMetrics.scaledDensity, window.editorView.editor.textSize)

        // Unsaved text comes back after a restart, still unsaved.
        app.controller.recreate()
        app.idle(5)
        window = app.context.windows.single { it is EditorWindow } as EditorWindow
        // After recreate the window object is a new one and must be opened before its text is
        // read.
        window.open()
        app.idle()
        assertEquals("\tonE\ntwo\nthrEE\nA", window.text.toString())
        assertEquals("*note.txt", window.title)

        // Closing asks first; the text is kept aside and offered back when the file opens again.
        app.action(window, "Close")
        app.confirm("You have not saved your changes.\nAre you sure you want to exit.")
        app.idle()
        assertTrue(app.context.windows.none { it is EditorWindow })
        // Opening the same file again through ACTION_VIEW is what brings up the restore question.
        app.context.resolveReceiver(Intent.ACTION_VIEW, file)
        app.idle()
        app.confirm("You had previous unsaved text.\nDo you want to restore it.")
        window = app.context.windows.single { it is EditorWindow } as EditorWindow
        assertEquals("\tonE\ntwo\nthrEE\nA", window.text.toString())
        assertEquals("*note.txt", window.title)
        app.close()
    }

    /**
     * Fails with the id in the message when the activity's view tree has no such field.
     */
    private fun field(id: Int, app: App): EditText =
        app.activity.window.decorView.findViewById(id) ?: error("No field $id")
}
