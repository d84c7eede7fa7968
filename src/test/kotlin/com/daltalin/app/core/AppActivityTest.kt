/*
 * Robolectric tests that start the whole app through App and check the first-launch install on
 * disk, the window menu, window state handling, and that closing with Back restores the same
 * windows on the next start, also across a switch to landscape.
 */
package com.daltalin.app.core

import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.view.KeyEvent
import android.view.View
import com.daltalin.app.ui.WindowManager.SlotId
import com.daltalin.browser.BrowserView
import com.daltalin.filemanager.FileWindow
import com.daltalin.terminal.TerminalWindow
import com.qamar.terminal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppActivityTest {

    @Test
    fun theFirstLaunchInstallsTheDataAndOpensTheTerminal() {
        val app = App()
        // startDialog was captured right after create, while the install dialog was still showing.
        assertEquals("Installing...", shadowOf(app.startDialog as AlertDialog).title)

        val alif = File(app.activity.filesDir, "alif")
        // Installed tools must be executable, and the third-party page must link every licence
        // file shipped beside it.
        assertTrue(File(alif, "bin").listFiles()!!.all { it.canExecute() })
        val page = File(alif, "etc/text/third_party.html").readText()
        val licences = File(alif, "etc/text/licenses").list()!!
        assertTrue(licences.isNotEmpty() && licences.all { page.contains("licenses/$it") })
        assertNotNull(BitmapFactory.decodeFile(File(alif, "etc/appicon.png").path))

        val main = app.context.windowManager.findSlot(SlotId.SLOT_MAIN, false)!!.getCurrentWindow()
        assertTrue(main is TerminalWindow && main.isMainWindow)
        app.close()
    }

    @Test
    fun theWindowMenuListsTheActionsAndAboutShowsTheAboutPage() {
        val app = App()
        // Opens the window menu through the terminal's action bar button instead of the menu key.
        app.context.getWindow(TerminalWindow::class.java)!!.actionBar.menuButton.performClick()
        app.idle()
        val titles = app.menuTitles()
        assertTrue(titles.containsAll(listOf("Show", "Settings", "About")))
        // No enabled module offers a New item, so the empty sub-menu is left out.
        assertFalse("New" in titles)

        app.menu("Show")
        assertTrue("File manager" in app.menuTitles())

        app.menu("About")
        val about = ShadowDialog.getLatestDialog().window!!.decorView.find<BrowserView>()!!
        assertEquals("file://${AppContext.etc}/text/about.html", about.url)
        app.close()
    }

    @Test
    fun aWindowWithAViewBelowIsSavedAndItsBarsAndSlotKeepTheirState() {
        val app = App()
        val terminal = app.context.getWindow(TerminalWindow::class.java)!!
        terminal.setDefaultBottom(View(app.context))
        // Saving runs with a plain View set as the window's bottom view, before the state checks
        // below.
        app.context.windowManager.saveWindows()

        // A query leaves the slot as it is.
        assertTrue(terminal.slot!!.isRegistered)
        assertTrue(terminal.slot!!.isRegistered)

        assertNotNull(terminal.actionBar.toolbar.menu.findItem(R.id.action_main))
        // Removing the action by id must also drop it from the toolbar's menu once the looper has
        // run.
        terminal.actionBar.removeActionById(R.id.action_main)
        app.idle()
        assertNull(terminal.actionBar.toolbar.menu.findItem(R.id.action_main))
        app.close()
    }

    @Test
    fun backConfirmsTheCloseAndTheNextStartRestoresTheWindows() {
        var app = App()
        app.menu("Show", "File manager")
        val windows = listOf(TerminalWindow::class.java, FileWindow::class.java)

        app.press(KeyEvent.KEYCODE_BACK)
        // Back alone only asks; the activity finishes after the Confirm click.
        assertFalse(app.activity.isFinishing)
        app.click("Confirm")
        assertTrue(app.activity.isFinishing)
        app.close()

        // The second start must rebuild the terminal and the file manager in the main slot in the
        // same order, with the last one current.
        app = App()
        val slot = app.context.windowManager.findSlot(SlotId.SLOT_MAIN, false)!!
        assertEquals(windows, slot.getWindows().map { it.javaClass })
        assertTrue(slot.getCurrentWindow() is FileWindow)

        // Switching the qualifiers to landscape and feeding the configuration change must add a
        // left slot without changing the window list.
        RuntimeEnvironment.setQualifiers("+land")
        app.controller.configurationChange(Configuration(app.activity.resources.configuration))
        assertTrue(app.context.windowManager.hasSlot(SlotId.SLOT_LEFT))
        assertEquals(windows, app.context.windows.map { it.javaClass })
        app.close()
    }
}
