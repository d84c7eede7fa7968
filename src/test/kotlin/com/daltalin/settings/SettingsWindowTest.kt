/*
 * Walks the Settings window as a user would, opening rows by name, picking values and going back.
 * It checks that the terminal's text size follows at once and that values are stored under dotted
 * paths in the "settings" store. It also checks that editor dialogs appear, that a File setting
 * opens a file chooser, and that the text size survives restarting the app.
 */
package com.daltalin.settings

import android.app.AlertDialog
import android.graphics.Paint
import android.widget.EditText
import android.widget.ListView
import com.daltalin.app.core.App
import com.daltalin.app.core.find
import com.daltalin.filemanager.FileList
import com.daltalin.terminal.TerminalView
import com.daltalin.terminal.TerminalWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import unnamed.PrefStore
import unnamed.SettingsModule
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsWindowTest {

    /**
     * A File-typed setter, used to see which editor a File setting gets.
     */
    class Paths {
        @Setting(category = "Paths")
        fun setHome(home: File) {}
    }

    private lateinit var app: App

    private val window
        get() = app.context.getWindow(SettingsWindow::class.java)!!

    /**
     * Reads row names from the adapter, so rows off screen count too.
     */
    private fun rows() = window.getContent()!!.find<ListView>()!!.let { list ->
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as SettingObject).getName().toString() }
    }

    private fun open(name: String) {
        window.getContent()!!.find<SettingView> { it.setting.getName() == name }!!.performClick()
        app.idle()
    }

    private fun back() {
        window.actionBar.backButton.performClick()
        app.idle()
    }

    private fun stored(path: String) = PrefStore(app.context, "settings").getString(path, null)

    private fun dialogTitle() = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title.toString()

    /**
     * The terminal's private paint holds the size in pixels, and dividing by density gives the
     * size as chosen, e.g. 18.
     */
    private fun terminalTextSize(): Float {
        val view = app.context.getWindow(TerminalWindow::class.java)!!.terminalView!!
        val paint = TerminalView::class.java.getDeclaredField("paint").apply { isAccessible = true }
        return (paint.get(view) as Paint).textSize / app.context.resources.displayMetrics.density
    }

    @Test
    fun theSettingsWindowChangesTheSettingsAndTheOpenWindowsFollow() {
        app = App()
        // The settings load in the background.
        val settings = app.context.getService(SettingsModule::class.java).getSettings()
        // Waits until the background load has reached the terminal's text size, then idles once
        // more before opening the window.
        app.idle(10) { settings.find("Terminal.Text size") != null }
        app.idle(1)
        app.menu("Settings")
        assertTrue(rows().containsAll(listOf("Terminal", "Console", "Editor", "File manager")))

        open("Terminal")
        open("Text size")
        app.click("18")
        assertEquals(18f, terminalTextSize())
        back()
        assertTrue("Terminal" in rows())

        open("File manager")
        open("Show hidden files")
        // Opening a boolean row toggles it, and the stored value is the string "true" under the
        // full dotted path.
        assertEquals("true", stored("File manager.Show hidden files"))
        back()

        open("Editor")
        open("C")
        open("Indentation")
        assertEquals("New value", dialogTitle())
        ShadowDialog.getLatestDialog().window!!.decorView.find<EditText>()!!.setText("8")
        app.click("Ok")
        assertEquals("8", stored("Editor.C.Indentation"))

        open("Highlighting")
        open("Keywords")
        assertEquals("Pick a color...", dialogTitle())
        app.screenshot("settings")
        app.click("Ok")
        // Ok without picking stores the colour dialog's current colour as a decimal integer
        // string.
        assertEquals((-16777088).toString(), stored("Editor.C.Highlighting.Keywords"))

        // This tree is built apart from the app's own settings; only the row's click is checked
        // here.
        val home = SettingObject(app.context).apply { addClass(Paths::class.java) }.find("Paths.Home")!!
        SettingView(app.context, home).performClick()
        app.idle()
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.find<FileList>())

        app.close()
        // A new App reads the stored size back, so 18 still holds after the restart.
        app = App()
        assertEquals(18f, terminalTextSize())
        app.close()
    }
}
