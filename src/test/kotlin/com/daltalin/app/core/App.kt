/*
 * A Robolectric test harness that boots AppActivity once and then acts on it through the paths a
 * user or shell tool would take: key events, popup menu rows, clicks on views found by their text,
 * window actions, dialog buttons and the loopback command socket. Every action ends with idle(),
 * so posted work has run before the caller asserts. Views are located by walking the root views
 * WindowManagerGlobal holds, using the find and findView helpers at the end.
 */
package com.daltalin.app.core

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.daltalin.app.ui.Window
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import unnamed.FileUtils
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.time.Duration

/**
 * The app as Android starts it (the launcher intent), with the first-launch install run and the
 * activity recreated, driven as a user drives it. Shared by the job tests and the launcher.
 */
class App(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
    /**
     * Only create() runs here; startDialog is read next, before the init block starts and resumes
     * the activity, because Kotlin runs property initializers and init blocks in declaration
     * order.
     */
    val controller: ActivityController<AppActivity> = Robolectric.buildActivity(AppActivity::class.java, intent).create()

    /** The dialog shown as the activity was created ("Installing..." on the first launch). */
    val startDialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    init {
        controller.start().postCreate(null).resume().visible()
        // Under load the install can end, and the activity recreate, while setup() still runs.
        idle(120) { activity.appContext.windows.isNotEmpty() }
        // Fails construction outright instead of handing a test an activity with no windows.
        check(activity.appContext.windows.isNotEmpty()) { "The install did not finish" }
    }

    val activity: AppActivity
        get() = controller.get()

    val context: AppContext
        get() = activity.appContext

    /**
     * Runs the main looper until done() or the seconds pass, its clock going with the real one (so
     * delayed posts run); background threads go on meanwhile.
     */
    fun idle(seconds: Int = 0, done: () -> Boolean = { false }) {
        // With the default of 0 seconds the deadline is already reached, so the loop is skipped
        // and only the final idle() runs.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < deadline) {
            // Each pass moves the looper clock 50 ms and sleeps 50 ms of real time, so 120 seconds
            // allows at most about 2400 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        // Runs whatever is due at the current looper time, even when done() was true from the
        // start.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types the text (\n is Enter) into the focused view key by key, as a keyboard does. */
    fun type(text: String) {
        // The virtual keyboard map turns each character into its key down and up events, including
        // modifier keys where needed.
        for (event in KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            activity.dispatchKeyEvent(event)
        }
        idle()
    }

    /** Presses and releases a key, as the activity gets it. */
    fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    /** Opens the window menu with the menu key and clicks the items with these titles in turn. */
    fun menu(vararg titles: String) {
        // The menu key's up event goes straight to onKeyUp, with no down event or dispatch; with
        // no titles only the menu opens.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        choose(*titles)
    }

    /** Clicks the items with these titles in turn in the popup menu shown. */
    fun choose(vararg titles: String) {
        for (title in titles) {
            // Idling first lets the popup opened by the previous click, or by menu(), appear
            // before its list is looked up.
            idle()
            val list = popupList()
            val position = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it)?.toString() == title }
                    ?: error("No menu item '$title' in ${menuTitles()}")
            // The row view is taken as the list child at the same index as the position, which
            // holds while the list shows from its first row.
            list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        }
        idle()
    }

    /** The titles of the menu shown last. */
    fun menuTitles(): List<String> {
        val list = popupList()
        return (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it)?.toString() }
    }

    private fun popupList(): ListView {
        val global = WindowManagerGlobal.getInstance()
        // The popup is taken to be the last shown root in WindowManagerGlobal's list.
        val root = global.viewRootNames.map { global.getRootView(it) }.last { it.isShown }
        return root.find<ListView>() ?: error("No menu is shown")
    }

    /**
     * Clicks (or long-clicks) the view of the top window whose text or content description is this:
     * its nearest clickable ancestor, or the row of a list that holds it. Only views within the
     * given one count when one is given.
     */
    fun click(text: String, long: Boolean = false, within: View? = null) {
        idle()
        val global = WindowManagerGlobal.getInstance()
        // Reversed so the last-listed shown root is searched first; a given view replaces the
        // whole list.
        val roots = within?.let { listOf(it) } ?: global.viewRootNames.map { global.getRootView(it) }.filter { it.isShown }.reversed()
        val named = { it: View -> it.isShown && ((it is TextView && it.text.toString() == text) || it.contentDescription == text) }
        // Within each root a clickable match wins over an unclickable one; the first root with any
        // match ends the search.
        var view = roots.firstNotNullOfOrNull { root -> root.find<View> { named(it) && it.isClickable } ?: root.find<View>(named) }
                ?: error("Nothing to click named '$text'")
        // Climbs to the nearest clickable ancestor but halts below an AdapterView, so a label
        // inside a list row ends at the row.
        while (!view.isClickable && view.parent is View && view.parent !is AdapterView<*>) view = view.parent as View
        val list = view.parent as? AdapterView<*>
        if (view.isClickable || list == null) {
            if (long) view.performLongClick() else view.performClick()
        } else {
            // Example: an unclickable "Confirm" label in a list row climbs to the row, whose
            // parent is the AdapterView, so the item click runs with the row's position.
            val position = list.getPositionForView(view)
            // Long clicks call the list's listener directly, so the list must have one set.
            if (long) list.onItemLongClickListener.onItemLongClick(list, view, position, list.getItemIdAtPosition(position))
            else list.performItemClick(view, position, list.getItemIdAtPosition(position))
        }
        idle()
    }

    /** Runs the action of the window that has this title, as a click on it does. */
    fun action(window: Window, title: String) {
        // Action titles are string resource ids, resolved here before they are compared with the
        // given text.
        window.actionBar.menu.currentActions.firstOrNull { activity.getString(it.title) == title }?.runOnClick()
                ?: error("No action '$title' in ${window.title}")
        idle()
    }

    /** Clicks the positive button of the dialog shown, which must ask this. */
    fun confirm(message: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        check(dialog.isShowing && dialog.window!!.decorView.find<TextView> { it.text.toString() == message } != null) {
            "No dialog asks '$message'"
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Sends one command line to the app's command server, as its shell tools do, and returns the answer. */
    fun command(line: String): String = Socket(InetAddress.getLoopbackAddress(), AppContext.port!!.toInt()).use {
        FileUtils.writeString(line, it.getOutputStream())
        FileUtils.readString(it.getInputStream())
    }

    /** Draws the activity and, centred over it, its dialogs and menus shown. */
    fun screenshot(name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        val global = WindowManagerGlobal.getInstance()
        // Only other shown roots whose context chain reaches this activity are drawn, so windows
        // of other activities are left out.
        for (root in global.viewRootNames.map { global.getRootView(it) }.filter { it.isShown && it !== view && it.isOf(activity) }) {
            canvas.save()
            canvas.translate((view.width - root.width) / 2f, (view.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        File("target").mkdirs()
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        controller.pause().stop().destroy()
    }
}

/**
 * Follows baseContext through ContextWrapper layers, so a view whose context wraps the activity
 * still counts as belonging to it.
 */
private fun View.isOf(activity: Activity) =
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }

/**
 * The reified type check lets callers write find<ListView>() and get a typed result, with match
 * seeing only views of that type.
 */
inline fun <reified T : View> View.find(crossinline match: (T) -> Boolean = { true }): T? =
        findView { it is T && match(it) } as T?

/** This view or the first of its descendants, depth first, that matches. */
fun View.findView(match: (View) -> Boolean): View? {
    if (match(this)) return this
    // Children are searched in index order and the first subtree with a hit wins, which gives a
    // pre-order depth-first search.
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findView(match)?.let { return it }
    return null
}
