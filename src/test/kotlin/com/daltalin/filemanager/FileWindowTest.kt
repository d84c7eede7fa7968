/*
 * Drives the file manager through the app's own UI under Robolectric with native graphics. start
 * builds files in the app's home folder and opens the window from the menu; it sets the shared
 * lateinit app, window and list, so it must run first. The helpers click rows by label, run
 * action-bar items by their string title, type into the top dialog and wait with app.idle for work
 * that lands later. The first test covers browsing, creating, opening, searching, the hidden-files
 * setting, thumbnails, FileDialog modes and the command server. The second covers selection,
 * editing, copy and cut conflicts, and delete.
 */
package com.daltalin.filemanager

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.find
import com.daltalin.app.ui.Window
import com.daltalin.settings.SettingsWindow
import com.daltalin.templates.web.NewWebPageDialog
import com.daltalin.terminal.TerminalView
import com.daltalin.terminal.TerminalWindow
import com.qamar.terminal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket
import java.text.DateFormat
import java.util.Date

/** The file manager's jobs, run as a user runs them from the window menu's Show ▸ File manager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileWindowTest {
    private lateinit var app: App
    private lateinit var window: FileWindow
    private lateinit var list: FileList
    /**
     * Read anew from AppContext.userHome on every use; the !! means the app must have set it.
     */
    private val home get() = File(AppContext.userHome!!)

    /** Starts the app, makes these files in its home folder, and opens the file manager. */
    private fun start(vararg files: Pair<String, String?>) {
        app = App()
        // A null text marks a folder: parents are made first, then the path itself as a directory.
        // Any other text, even an empty one, becomes the file's contents. For example,
        // "sub/deeper" to null makes home/sub/deeper as a folder.
        for ((path, text) in files) File(home, path).apply { parentFile!!.mkdirs(); if (text == null) mkdir() else writeText(text) }
        app.menu("Show", "File manager")
        window = app.context.getWindow(FileWindow::class.java)!!
        list = window.getContent()!!.find<FileList>()!!
    }

    /**
     * Picks the first current action whose title resource resolves to this text. Items with title
     * 0 have no string and are skipped. If nothing matches, first throws and the test fails.
     */
    private fun Window.action(title: String) =
            actionBar.menu.currentActions.first { it.title != 0 && context.getString(it.title) == title }.runOnClick()

    /**
     * Skips the list's first node, so the assertions compare only the entries after it, in list
     * order.
     */
    private fun names() = list.nodes.drop(1).map { it.name }

    /**
     * Every root view that WindowManagerGlobal knows, keeping only the visible ones in its order;
     * fill and answer take the last one as the dialog on top.
     */
    private fun roots() = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }.filter { it.isShown }

    /**
     * True when any visible root holds a shown TextView whose text equals this string exactly; it
     * is used both to wait for dialogs and to check what they say.
     */
    private fun shown(text: String) = roots().any { root -> root.find<TextView> { it.isShown && it.text.toString() == text } != null }

    /** Types into the text field of the dialog on top. */
    private fun fill(text: String) = roots().last().find<EditText> { it.isShown }!!.setText(text)

    /**
     * An opened file shows up here as a window titled with its file name.
     */
    private fun openedEditors() = app.context.windows.map { it.title }

    @Test
    fun browseCreateOpenFindAndFollowTheFolders() {
        // sub/.secret.txt is hidden, so while the hidden-files setting is off it never shows in
        // names(). That is why the list checked after New has four names, not five.
        start("sub/deeper" to null, "sub/notes.txt" to "hello", "sub/.secret.txt" to "")
        assertEquals(home, window.file)

        app.click("sub")
        assertEquals(File(home, "sub"), window.file)
        app.click("..")
        assertEquals(home, window.file)
        app.click("sub")
        app.click("deeper")
        window.action("Back")
        assertEquals(File(home, "sub"), window.file)

        window.action("New")
        app.choose("New file")
        // Create with an empty field is refused with a toast and the dialog stays open, so the
        // name can be filled in and Create pressed again.
        app.click("Create")
        assertEquals("Name can't be empty", ShadowToast.getTextOfLatestToast())
        fill("new.txt")
        app.click("Create")
        window.action("New")
        app.choose("New folder")
        fill("newdir")
        app.click("Create")
        assertTrue(File(home, "sub/new.txt").isFile && File(home, "sub/newdir").isDirectory)
        // The new entries reach the list later, so this waits for both names before checking the
        // order. Folders and files are mixed by name: deeper, new.txt, newdir, notes.txt.
        app.idle(10) { "new.txt" in names() && "newdir" in names() }
        assertEquals(listOf("deeper", "new.txt", "newdir", "notes.txt"), names())

        // Clicking a file opens it in an editor window; clicking the "File manager" label then
        // brings the file manager back for the next actions.
        app.click("notes.txt")
        assertTrue("notes.txt" in openedEditors())
        app.click("File manager")

        window.action("Go to…")
        fill(File(home, "sub/deeper").path)
        app.click("Go")
        assertEquals(File(home, "sub/deeper"), window.file)
        window.action("Storage")
        assertEquals(File(FileManager.getStorage()), window.file)
        window.action("Home")
        assertEquals(home, window.file)

        // The hidden-files setting, from the Settings window
        File(home, ".hidden-note").writeText("")
        // The file was written behind the window's back, so Refresh reloads the list; with the
        // default setting the dotted name stays out.
        window.action("Refresh")
        assertFalse(".hidden-note" in names())
        app.menu("Settings")
        val settings = app.context.getWindow(SettingsWindow::class.java)!!.getContent()!!
        // Both windows carry a "File manager" label, so these clicks are kept to the settings
        // view. Toggling the setting changes the open list at once, without a Refresh.
        app.click("File manager", within = settings)
        app.click("Show hidden files", within = settings)
        assertTrue(".hidden-note" in names())
        app.click("Show hidden files", within = settings)
        assertFalse(".hidden-note" in names())
        app.click("File manager")

        // A file made by a shell command in the terminal shows up
        val terminal = app.context.getWindow(TerminalWindow::class.java)!!.getContent()!!.find<TerminalView>()!!
        // The virtual keyboard map turns the line into key events, and only the down events are
        // sent to the terminal view. $HOME is escaped so Kotlin leaves it for the shell to expand.
        for (event in KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("touch \$HOME/fromshell.txt\n".toCharArray())) {
            if (event.action == KeyEvent.ACTION_DOWN) terminal.onKeyDown(event.keyCode, event)
        }
        // The file comes from another process, so the list has to notice it by itself; the wait is
        // longer than elsewhere.
        app.idle(20) { "fromshell.txt" in names() }
        assertTrue("fromshell.txt" in names())

        window.action("Search")
        // The query is a regular expression: a literal dot, then txt at the end of the name.
        // sub/.secret.txt also ends that way, but it is hidden and the setting is off again, so
        // the three expected matches leave it out.
        fill("\\.txt$")
        app.click("Search")
        // Matches arrive while the search runs, so this waits for three nodes. Every result is a
        // PathNode, compared as a path relative to home.
        app.idle(10) { list.nodes.size >= 3 }
        assertEquals(setOf("sub/notes.txt", "sub/new.txt", "fromshell.txt"),
                list.nodes.map { (it as PathNode).file.relativeTo(home).path }.toSet())
        window.action("Back")
        assertEquals(home, window.file)

        // Matches still queued from a search stay out of a newer search and of a folder opened meanwhile
        File(home, "sub/deeper/one.txt").writeText("")
        File(home, "sub/deeper/two.md").writeText("")
        // search is called directly, and the private searchThread is joined each time, so each
        // search has finished before the next one starts. The matches it posted stay pending until
        // app.idle runs them. After "one" and then "two", only two.md may show, because the
        // one.txt match queued by the first search must be dropped.
        window.file = File(home, "sub/deeper")
        val searchThread = FileWindow::class.java.getDeclaredField("searchThread").apply { isAccessible = true }
        fun searchNow(regex: String) = window.search(regex).also { (searchThread.get(window) as Thread).join() }
        searchNow("one")
        searchNow("two")
        app.idle()
        assertEquals(listOf("two.md"), list.nodes.map { it.name })
        // A finished search whose match is still queued, followed by Home, must not leave one.txt
        // in the home listing.
        searchNow("one")
        window.action("Home")
        app.idle()
        assertEquals(home, window.file)
        assertFalse("one.txt" in names())

        // png and jpg files show their own picture
        val red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xffff0000.toInt()) }
        File(home, "pics").mkdir()
        File(home, "pics/a.png").outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(home, "pics/b.jpg").outputStream().use { red.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        app.idle(10) { "pics" in names() }
        app.click("pics")
        fun icon(name: String) = (list.find<FileView> { it.label == name }?.find<ImageView>()?.drawable as? BitmapDrawable)?.bitmap
        // Samples the centre pixel and keeps only the top four bits of each channel, so JPEG's
        // small colour drift still counts as red. A missing icon or a drawable that isn't a bitmap
        // gives false.
        fun isRed(name: String) = icon(name)?.let { it.getPixel(it.width / 2, it.height / 2) and 0xf0f0f0 == 0xf00000 } == true
        app.idle(10) { isRed("a.png") && isRed("b.jpg") }
        assertTrue(isRed("a.png") && isRed("b.jpg"))
        app.screenshot("filemanager-thumbnails")

        // FileDialog: a template dialog's folder picker (select), then open, save and the settings' file pick
        val template = NewWebPageDialog(app.context)
        template.open()
        // The template's path picker opens a folder chooser. The clicks navigate to home/sub, and
        // Select writes that path into the template's path field.
        roots().last().find<View> { it.id == R.id.path_selecter }!!.performClick()
        app.click("..")
        app.click("sub")
        app.click("Select")
        assertEquals(File(home, "sub").path, roots().last().find<TextView> { it.id == R.id.path }!!.text.toString())
        template.close()

        // In its default mode the dialog opens the clicked file in an editor.
        val open = FileDialog(app.context)
        open.open(File(home, "sub"))
        app.click("new.txt")
        app.click("Open")
        assertTrue("new.txt" in openedEditors())
        var picked: File? = null
        var accept = false
        val save = FileDialog(app.context)
        save.setMode(FileDialog.SAVE_MODE)
        // The listener's result decides whether Save is accepted. It reads the local accept, so
        // the first Save is refused and writes nothing. The second Save, after accept turns true,
        // creates the file and hands it over.
        save.setOnFileSelectedListener { picked = it; accept }
        save.open(File(home, "sub"))
        fill("saved.txt")
        app.click("Save")
        assertFalse(File(home, "sub/saved.txt").exists())
        accept = true
        app.click("Save")
        assertTrue(picked == File(home, "sub/saved.txt") && picked!!.isFile)
        val select = FileDialog(app.context)
        select.setMode(FileDialog.SELECT_FILE_MODE)
        select.setOnFileSelectedListener { picked = it; true }
        select.open(File(home, "sub"))
        app.click("notes.txt")
        app.click("Select")
        assertEquals(File(home, "sub/notes.txt"), picked)

        // CommandServer: `open <path>`, one line to 127.0.0.1:$ALIF_PORT
        val remote = File(home, "remote.txt").apply { writeText("r") }
        // The port comes from the ALIF_PORT environment variable. The single read blocks until the
        // server answers or closes the connection. The file then opens in an editor a little
        // later, hence the wait.
        Socket("127.0.0.1", AppContext.getEnvironment()["ALIF_PORT"]!!.toInt()).use {
            it.getOutputStream().write("open ${remote.path}\n".toByteArray())
            it.getInputStream().read()
        }
        app.idle(10) { "remote.txt" in openedEditors() }
        assertTrue("remote.txt" in openedEditors())
        app.close()
    }

    /** Waits for the conflict dialog, answers it with this button (for all when asked) and returns the name it asked about. */
    private fun answer(button: String, forAll: Boolean = false): String {
        app.idle(10) { shown("Apply to all") }
        // Of the visible roots, the one holding the "Apply to all" text is the conflict dialog;
        // its checkbox, file-name label and buttons are used from it.
        val dialog = roots().last { it.find<TextView> { it.text.toString() == "Apply to all" } != null }
        if (forAll) dialog.find<CheckBox>()!!.isChecked = true
        // The name is read before answering because the order in which a.txt and b.txt are pasted
        // is not fixed here; callers check results by this name.
        val name = dialog.find<TextView> { it.id == R.id.file_name }!!.text.toString()
        app.click(button, within = dialog)
        return name
    }

    private fun finished() {
        // Copy, cut and delete report completion with a "Finished" toast. Resetting the toasts
        // afterwards stops the next wait from matching this one.
        app.idle(10) { ShadowToast.getTextOfLatestToast() == "Finished" }
        assertEquals("Finished", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
    }

    private fun select(vararg names: String) {
        // A long click on the first name starts selection mode, and plain clicks then add the
        // rest.
        app.click(names[0], long = true)
        for (name in names.drop(1)) app.click(name)
    }

    private fun paste(action: String, into: String) {
        // Copy or Cut records the selection, then the target folder is opened and Paste runs the
        // job there.
        window.action(action)
        app.click(into)
        app.click("Paste")
    }

    @Test
    fun selectEditCopyCutAndDelete() {
        start("a.txt" to "new a", "b.txt" to "new b", "dst/a.txt" to "old a", "dst/b.txt" to "old b",
                "edit.txt" to "12345", "cut.txt" to "c")

        select("a.txt", "b.txt")
        // Selecting switches the action bar to mode 4; after Done the selection is empty and the
        // mode is back to 1.
        assertEquals(4, window.actionBar.mode)
        assertEquals("2 files selected", list.selectionsView.text.toString())
        window.action("Select all")
        // Home holds a.txt, b.txt, edit.txt and cut.txt plus the folder dst, so Select all counts
        // four files and one folder.
        assertEquals("4 files, 1 folder selected", list.selectionsView.text.toString())
        window.action("Done")
        assertTrue(list.getSelectedNodes().isEmpty() && window.actionBar.mode == 1)

        val edited = File(home, "edit.txt")
        select("edit.txt")
        window.action("Edit")
        app.idle(5) { shown("5 B") }
        // The edit dialog shows "5 B" for the five-character text and the modification time in the
        // default date-time format.
        assertTrue(shown("5 B") && shown(DateFormat.getDateTimeInstance().format(Date(edited.lastModified()))))
        fill("edit.md")
        app.click("Executable")
        app.click("Save")
        // Changing .txt to .md asks for confirmation; only after Confirm are the rename and the
        // executable flag applied.
        assertTrue(shown("Are you sure you want to change the file extension.\nThe file could become unusable if you change the file extension."))
        app.click("Confirm")
        assertTrue(!edited.exists() && File(home, "edit.md").canExecute())

        // A skip answered first doesn't hold for the next file, which is overwritten
        select("a.txt", "b.txt")
        paste("Copy", "dst")
        val skipped = answer("Skip")
        val overwritten = answer("Overwrite")
        finished()
        // The first letter of each name picks its expected text: the skipped file keeps "old x"
        // and the overwritten one gets "new x".
        assertEquals("old " + skipped[0], File(home, "dst/$skipped").readText())
        assertEquals("new " + overwritten[0], File(home, "dst/$overwritten").readText())
        select("a.txt", "b.txt")
        paste("Copy", "dst")
        // With Apply to all checked, one Rename answers both conflicts, and each copy gets " (1)"
        // before its extension.
        answer("Rename", forAll = true)
        finished()
        assertEquals("new a", File(home, "dst/a (1).txt").readText())
        assertEquals("new b", File(home, "dst/b (1).txt").readText())

        select("dst")
        paste("Copy", "dst")
        // Pasting dst into itself is refused with a toast before any job starts, so no finished()
        // wait follows.
        assertEquals("Can't copy a file inside itself", ShadowToast.getTextOfLatestToast())
        File(home, "dst2").mkdir()
        app.idle(10) { "dst2" in names() }
        select("dst")
        paste("Copy", "dst2")
        finished()
        // The copied folder brings along everything already in dst, including a (1).txt from the
        // earlier rename.
        assertEquals("new a", File(home, "dst2/dst/a (1).txt").readText())

        select("cut.txt")
        paste("Cut", "dst")
        finished()
        // Cut leaves the file only in the target folder.
        assertTrue(File(home, "dst/cut.txt").exists() && !File(home, "cut.txt").exists())

        app.idle(10) { "edit.md" in names() }
        select("edit.md")
        window.action("Delete")
        // The confirmation counts the selection: one file.
        assertTrue(shown("Are you sure you want to delete 1 file."))
        app.click("Yes")
        finished()
        assertFalse(File(home, "edit.md").exists())
        app.close()
    }
}
