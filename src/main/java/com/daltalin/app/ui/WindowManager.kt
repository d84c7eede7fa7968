/*
 * Manages the windows shown in up to three layout slots (main, left and bottom) that it finds in
 * the activity. It picks a slot for each window, registers windows that receive intents, and
 * notifies the listeners for added, removed and visible windows. Windows are saved with Java
 * serialization as numbered files: they are written to a staging directory first, then moved into
 * savedWindowsDir, and each slot's current position goes into a preference store. restoreWindows
 * reads them back, makes sure exactly one window is the main window, and attaches each one to its
 * original slot. initSlots must run before anything that reads mainSlot, and the pause and destroy
 * callbacks save only once hasMainSlot is true.
 */
package com.daltalin.app.ui

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import com.daltalin.app.core.AppActivity
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.IntentReceiver
import com.daltalin.app.util.Savable
import com.daltalin.filemanager.FileManager
import com.daltalin.filemanager.FileWindow
import com.daltalin.jsconsole.PyConsoleWindow
import com.daltalin.jsconsole.RhinoConsoleWindow
import com.daltalin.terminal.TerminalWindow
import com.daltalin.ui.ActionMenu
import com.qamar.terminal.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.NotSerializableException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.util.HashMap
import java.util.HashSet
import unnamed.ActionScanner
import unnamed.PrefStore

/**
 * Constructing an instance is enough to hook it in, because the init block registers it with the
 * context as the window manager and as a listener for four activity lifecycle events.
 */
class WindowManager(context: AppContext) : AppActivity.OnDestroyListener, AppActivity.OnFirstRunListener,
    AppActivity.OnPauseListener, AppActivity.OnResumeListener {
    companion object {
        private val TAG = WindowManager::class.java.simpleName
        /**
         * This is where restoreWindows reads from; saveWindows only replaces its contents after
         * every window has been written to the staging directory.
         */
        private val savedWindowsDir = File(AppContext.root, "var/wm")
    }

    enum class SlotId {
        SLOT_LEFT,
        SLOT_MAIN,
        SLOT_BOTTOM,
    }

    fun interface OnWindowAddedListener { fun onWindowAdded(window: Window) }
    fun interface OnWindowRemovedListener { fun onWindowRemoved(window: Window) }
    fun interface OnWindowVisibleListener { fun onWindowVisible(window: Window, slot: WindowSlot) }

    private lateinit var mainSlot: WindowSlot
    private var bottomSlot: WindowSlot? = null
    private var leftSlot: WindowSlot? = null
    private val appContext: AppContext = context

    init {
        appContext.windowManager = this
        appContext.addFirstRunListener(this)
        appContext.addResumeListener(this)
        appContext.addPauseListener(this)
        appContext.addDestroyListener(this)
    }

    private val prefs = PrefStore(appContext, "WindowManager")
    private val slots = HashMap<SlotId, WindowSlot>()
    private val addedListeners = ArrayList<OnWindowAddedListener>()
    private val removedListeners = ArrayList<OnWindowRemovedListener>()
    private val visibleListeners = ArrayList<OnWindowVisibleListener>()
    /**
     * Duplicates are kept, so hiding the same id twice just calls hideItem twice.
     */
    private val hiddenMenuIds = mutableListOf<Int>()

    val hasMainSlot
        get() = ::mainSlot.isInitialized

    val allWindows: List<Window>
        get() = slots.values.flatMap { it.getWindows() }

    /**
     * False both when no slot is visible and when two or more are.
     */
    val hasSingleActiveSlot: Boolean
        get() = slots.values.count { it.isSlotVisible() } == 1

    val activeSlot: WindowSlot?
        get() {
            if (!hasSingleActiveSlot) return null
            return slots.values.firstOrNull { it.isSlotVisible() }
        }

    /**
     * main_slot must exist in the layout, because the !! throws otherwise; the bottom and left
     * slots are optional, and only the ones found are added to the slots map.
     */
    fun initSlots() {
        val activity = appContext.activity

        mainSlot = activity.findViewById<WindowSlot>(R.id.main_slot)!!
        mainSlot.appContext = appContext
        slots[SlotId.SLOT_MAIN] = mainSlot

        bottomSlot = activity.findViewById<WindowSlot>(R.id.bottom_slot)?.apply {
            this.appContext = this@WindowManager.appContext
            slots[SlotId.SLOT_BOTTOM] = this
        }

        leftSlot = activity.findViewById<WindowSlot>(R.id.left_slot)?.apply {
            this.appContext = this@WindowManager.appContext
            slots[SlotId.SLOT_LEFT] = this
        }

        // The slot that shows the action menu is the left slot when the layout has one, otherwise
        // the main slot.
        val slotWithActions = leftSlot ?: mainSlot

        slotWithActions.showMenu = true
    }

    /**
     * Positions are saved before clearWindows because getCurrentWindowPos reads the current window
     * from the slot, which clearing removes.
     */
    fun rebuildSlots() {
        val windows = mutableListOf<Window>()

        windows.addAll(mainSlot.getWindows())
        saveSlotPosition(mainSlot)
        mainSlot.clearWindows()

        leftSlot?.apply {
            windows.addAll(this.getWindows())
            saveSlotPosition(this)
            clearWindows()
        }

        bottomSlot?.apply {
            windows.addAll(this.getWindows())
            saveSlotPosition(this)
            clearWindows()
        }

        slots.clear()
        initSlots()

        for (window in windows) {
            // With fallback on, a window whose original slot is missing from the new layout goes
            // to the bottom slot, then the left, then the main slot.
            findSlot(window.originalSlot, true)!!.addWindow(window)
        }

        for (slot in slots.values) {
            restoreSlotPosition(slot)
        }
    }

    /**
     * For example, asking for SLOT_LEFT when the layout has only main and bottom returns the
     * bottom slot if fallback is true, and null if it is false.
     */
    fun findSlot(slotId: SlotId, fallback: Boolean): WindowSlot? {
        slots[slotId]?.let { return it }

        if (fallback) {
            // If the desired slot is not open then try to display it in
            // the bottom, left or main slot.
            return bottomSlot ?: leftSlot ?: mainSlot
        }

        return null
    }

    fun getSlots(): Collection<WindowSlot> = slots.values

    /**
     * Compares the slot against each registered slot in turn and throws if it is not one of them.
     */
    fun getSlotId(slot: WindowSlot): SlotId {
        for (id in slots.keys) {
            if (slot == slots[id]) {
                return id
            }
        }
        throw IllegalArgumentException("Passed slot is not valid")
    }

    fun hasSlot(slotId: SlotId): Boolean = slots[slotId] != null

    fun addWindow(window: Window) = addWindow(window, -1)

    /**
     * Placement uses preferredSlot, whereas rebuildSlots and restoreWindows use originalSlot. The
     * one-argument overload passes -1 as the index.
     */
    fun addWindow(window: Window, index: Int) {
        if (window is IntentReceiver) {
            appContext.intentManager.register(window)
        }

        val slot = findSlot(window.preferredSlot, true)!!

        slot.insertWindow(index, window)

        for (listener in addedListeners) {
            listener.onWindowAdded(window)
        }
    }

    /**
     * For windows attached without addWindow, such as those restoreWindows attaches. It does not
     * insert the window into any slot, and it ignores windows that are not restorable.
     */
    fun registerRestoredWindow(window: Window) {
        if (!window.isRestorable()) return

        if (window is IntentReceiver) {
            appContext.intentManager.register(window)
        }

        for (listener in addedListeners) {
            listener.onWindowAdded(window)
        }
    }

    /**
     * Removes the window from the first slot that contains it. Removed listeners are notified even
     * if no slot held the window.
     */
    fun removeWindow(window: Window) {
        if (window is IntentReceiver) {
            appContext.intentManager.unregister(window)
        }

        for (slot in slots.values) {
            if (slot.containsWindow(window)) {
                slot.removeWindow(window)
                break
            }
        }

        for (listener in removedListeners) {
            listener.onWindowRemoved(window)
        }
    }

    fun saveWindows() {
        val windows = mutableListOf<Window>()

        // Use the original window lists of the slots rather than the displayed ones.
        windows.addAll(mainSlot.getOriginalWindows())
        leftSlot?.let { windows.addAll(it.getOriginalWindows()) }
        bottomSlot?.let { windows.addAll(it.getOriginalWindows()) }

        // The staging directory is wiped first, so no files from an earlier pass stay mixed in
        // with this one.
        val parentDir = File(AppContext.getInstallDir(), "wm")
        FileManager.deleteRecursively(parentDir)
        parentDir.mkdirs()
        var exception: NotSerializableException? = null

        var index = 0
        for (window in windows) {
            try {
                // Windows that are not restorable do not use up an index, so the file numbers stay
                // consecutive. restoreWindows depends on this, because it stops at the first
                // missing number.
                if (!window.isRestorable()) continue
                serializeWindow(window, File(parentDir, index.toString()))
                // If serializeWindow throws, the index is not advanced, so the next window
                // overwrites any partly written file under that number.
                index += 1
            }
            catch (e: NotSerializableException) {
                // The loop carries on after a NotSerializableException and only the last one is
                // kept. It is rethrown before savedWindowsDir is touched, so the previous save set
                // stays in place.
                exception = e
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (exception != null) {
            throw exception
        }

        FileManager.deleteRecursively(savedWindowsDir)
        savedWindowsDir.mkdirs()

        FileManager.move(parentDir, savedWindowsDir)

        // Converts each slot's displayed position into a position among the restorable windows
        // only. Example: displayed [A, B, C] with B not restorable and C current gives
        // currentIndex 2 and skipCount 1, so slotPos is 1, which is C's index in the restored [A,
        // C]. If B were current, slotPos would be 1 − 0 − 1 = 0, which is A.
        for (slot in slots.values) {
            val current = slot.getCurrentWindow() ?: continue

            val dispWindows = slot.getWindows()
            val currentIndex = dispWindows.indexOf(current)
            var skipCount = 0

            for (i in 0 until currentIndex) {
                if (!dispWindows[i].isRestorable()) {
                    skipCount += 1
                }
            }

            var slotPos = currentIndex - skipCount
            if (!current.isRestorable()) slotPos -= 1
            saveSlotPosition(slot, slotPos)
        }
    }

    @Throws(IOException::class)
    private fun serializeWindow(window: Window, out: File) {
        // onSerialize is called only on windows that have been initialized.
        if (window.isInitialized) {
            window.onSerialize()
        }
        ObjectOutputStream(FileOutputStream(out)).use {
            it.writeObject(window)
        }
    }

    /**
     * The array is sized from the number of entries in the directory, and reading goes from file 0
     * up to the first missing number. A file that fails to deserialize leaves a null, which is
     * filtered out below.
     */
    fun restoreWindows() {
        val count = savedWindowsDir.list()?.size ?: 0
        val windowList = arrayOfNulls<Window>(count)

        var index = 0
        while (File(savedWindowsDir, index.toString()).exists()) {
            var window: Window? = null
            try {
                window = deserializeWindow(index)
            }
            catch (t: Throwable) {
                t.printStackTrace()
            }
            windowList[index] = window
            index += 1
        }

        val validWindows = windowList.toCollection(mutableListOf()).filterNotNull().filter {
            it.isRestorable()
        }.toMutableList()

        // Make sure the list contains one window with isMainWindow() == true.
        if (!validWindows.any { it.isMainWindow }) {
            // A new main window is added at the front of the list, so it attaches before the
            // restored windows.
            validWindows.add(0, createMainWindow())
        }

        // Ensure that only one window will have isMainWindow() == true.
        val mainWindowCount = validWindows.count { it.isMainWindow }
        if (mainWindowCount > 1) {
            // The first main window in list order keeps the flag and every later one loses it.
            validWindows.filter { it.isMainWindow }.forEachIndexed { i, window ->
                if (i > 0) {
                    window.isMainWindow = false
                }
            }
        }

        for (window in validWindows) {
            // attachWindow does not register intent receivers or notify listeners;
            // registerRestoredWindow covers that separately.
            findSlot(window.originalSlot, true)!!.attachWindow(window)
        }
        for (slot in slots.values) {
            restoreSlotPosition(slot)
        }
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun deserializeWindow(index: Int): Window {
        // The context is set before onDeserialize, so that hook can use it.
        ClassRemapObjectInputStream(FileInputStream(File(savedWindowsDir, index.toString()))).use {
            val window = it.readObject() as Window
            window.context = appContext
            window.onDeserialize()
            return window
        }
    }

    /**
     * Creates a new window marked as main with the context attached; restoreWindows uses it when
     * no saved window has the main flag.
     */
    fun createMainWindow(): Window {
        // The application package decides which window is opened as the main one.
        val  window = when ("com.qamar.terminal") {
            "com.qamar.terminal" -> TerminalWindow()
            "com.qamar.jsconsole" -> RhinoConsoleWindow()
            "com.qamar.pyconsole" -> PyConsoleWindow()
            else -> FileWindow()
        }
        window.context = appContext
        window.isMainWindow = true
        return window
    }

    /**
     * isInstance also matches subclasses. The first match is restored if it has not been
     * initialized yet. Because slots is a HashMap, which slot is searched first is not defined.
     */
    fun <T: Window> findWindow(c: Class<T>): T? {
        val windowOrNull = allWindows.find { c.isInstance(it) }
        if (windowOrNull == null) return null
        if (!windowOrNull.isInitialized) windowOrNull.restore()
        return windowOrNull as T
    }

    /**
     * Needs an exact class match, so subclasses of c are not returned.
     */
    fun <T: Window> findWindowByClass(c: Class<T>): T? {
        val windowOrNull = allWindows.find { c == it.javaClass }
        if (windowOrNull == null) return null
        if (!windowOrNull.isInitialized) windowOrNull.restore()
        return windowOrNull as T
    }

    /**
     * Unlike the single-result lookups, this does not restore windows that are not initialized.
     */
    fun <T: Window> findWindows(c: Class<T>): Collection<T> {
        val result = mutableListOf<T>()
        for (window in allWindows) if (c.isInstance(window)) {
            result.add(window as T)
        }
        return result
    }

    fun getCurrentWindows(): Collection<Window> {
        val result = mutableListOf<Window>()
        for (slot in slots.values) {
            slot.getCurrentWindow()?.let { result.add(it) }
        }
        return result
    }

    /**
     * The default position is read from the slot at the time of the call. Each call commits the
     * preference store straight away, once per slot.
     */
    private fun saveSlotPosition(slot: WindowSlot, position: Int = slot.getCurrentWindowPos()) {
        val key = "com.qamar.app.key.slot_pos:" + slot.slotId
        prefs.putInt(key, position)
        prefs.commit()
    }

    /**
     * -1 is passed when no position was saved for this slot.
     */
    private fun restoreSlotPosition(slot: WindowSlot) {
        val key = "com.qamar.app.key.slot_pos:" + slot.slotId
        slot.setCurrentWindow(prefs.getInt(key, -1))
    }

    fun showWindow(window: Window) {
        if (!window.isInitialized) {
            window.restore()
        }
        // Throws if the window is not in a slot.
        val slot = window.slot!!
        slot.setCurrentWindow(window)
    }

    /**
     * The slot swaps the windows first. Then the old window's intent registration moves to the new
     * one, and removed listeners run before added listeners.
     */
    fun replaceWindow(window: Window, newWindow: Window, saveExisting: Boolean = true) {
        val slot = window.slot ?: throw IllegalArgumentException("The window being replaced isn't open")

        slot.replaceWindow(window, newWindow, saveExisting)

        if (window is IntentReceiver) {
            appContext.intentManager.unregister(window)
        }
        if (newWindow is IntentReceiver) {
            appContext.intentManager.register(newWindow)
        }

        for (listener in removedListeners) {
            listener.onWindowRemoved(window)
        }
        for (listener in addedListeners) {
            listener.onWindowAdded(newWindow)
        }
    }

    fun hasUnsavedWindows(): Boolean {
        return allWindows.any { it is Savable && !it.isSaved() }
    }

    fun showMenu() {
        // Does nothing when no slot currently shows the menu.
        val menuSlot = slots.values.find { it.isMenuShown() } ?: return
        menuSlot.getActionBar().menuButton.let { showPopupMenu(it) }
    }

    fun showPopupMenu(anchor: View) {
        // A new menu is built on every call by scanning the activity and then each service, so the
        // actions always match their current state.
        val actionMenu = ActionMenu(appContext)

        ActionScanner.addActionsTo(appContext, appContext.activity, actionMenu)
        for (module in appContext.services) {
            ActionScanner.addActionsTo(appContext, module, actionMenu)
        }

        // Ids registered through hideMenuItem are hidden from the popup.
        for (item in hiddenMenuIds) {
            actionMenu.hideItem(item)
        }

        val popupMenu = PopupMenu(appContext, anchor)

        actionMenu.populateMenu(popupMenu.menu)

        popupMenu.show()
    }

    fun hideMenuItem(id: Int) {
        hiddenMenuIds += id
    }

    fun addVisibleListener(listener: OnWindowVisibleListener) {
        if (!visibleListeners.contains(listener)) {
            visibleListeners += listener
        }
    }

    fun removeVisibleListener(listener: OnWindowVisibleListener) {
        visibleListeners -= listener
    }

    fun notifyWindowVisible(window: Window, slot: WindowSlot) {
        for (listener in visibleListeners) {
            listener.onWindowVisible(window, slot)
        }
    }

    /**
     * Walks from the slot up to the content view and makes each view on that path visible, then
     * hides every other view beneath the content view. Views inside other slots keep their
     * visibility, because getAllChildViews does not descend into slots.
     */
    fun showSlot(slot: WindowSlot) {
        val contentView = appContext.activity.contentView

        val shownViews = ArrayList<View>()

        var view: View = slot
        while (view !== contentView) {
            view.visibility = View.VISIBLE
            shownViews += view
            view = view.parent as View
        }

        for (child in getAllChildViews(contentView)) {
            if (!shownViews.contains(child)) {
                child.visibility = View.GONE
            }
        }

        slot.getActionBar().menuButton.visibility = View.VISIBLE
    }

    /**
     * Undoes showSlot. The active slot's menu button is hidden again unless that slot is the one
     * that owns the menu (left, or else main), and then every view beneath the content view is
     * made visible.
     */
    fun showAllViews() {
        if (!hasSingleActiveSlot) return

        val activeSlot = activeSlot!!

        if (activeSlot != (leftSlot ?: mainSlot)) {
            activeSlot.getActionBar().menuButton.visibility = View.GONE
        }

        for (view in getAllChildViews(appContext.activity.contentView)) {
            view.visibility = View.VISIBLE
        }
    }

    private fun getAllChildViews(group: ViewGroup): Set<View> {
        val views = HashSet<View>()
        // A slot's own children are never collected, but a slot that is a child of the group is,
        // so it can still be shown or hidden as a whole.
        if (group is WindowSlot) return views

        for (i in 0 until group.childCount) {
            val view = group.getChildAt(i)
            views += view
            if (view is ViewGroup) {
                views += getAllChildViews(view)
            }
        }
        return views
    }

    /**
     * Returns true when the slot is now the only one shown, and false when the full layout has
     * been restored.
     */
    fun toggleSlot(slot: WindowSlot): Boolean {
        if (activeSlot == slot) {
            showAllViews()
            return false
        }

        showSlot(slot)

        return true
    }

    override fun onFirstRun() {
        saveWindows()
    }

    override fun onResumed() {
        for (window in allWindows.filter { it.isInitialized }) {
            window.onResume()
        }
    }

    /**
     * Windows get onPause before saveWindows so the state they record there ends up in the
     * serialized files.
     */
    override fun onPaused() {
        for (window in allWindows.filter { it.isInitialized }) {
            window.onPause()
        }

        // hasMainSlot guards against saving before initSlots has assigned mainSlot, which
        // saveWindows reads.
        if (hasMainSlot) saveWindows()
    }

    override fun onDestroy() {
        for (window in allWindows.filter { it.isInitialized }) {
            window.onDestroy()
        }

        if (hasMainSlot) saveWindows()
        // Releases the replaced windows, their views and context, once they are saved.
        WindowSlot.replacedWindows.clear()
    }

    /**
     * Maps stored class names starting with "com.qamar" to the same name under "com.daltalin" so that
     * windows saved under the old package still deserialize. If no class exists under the new
     * name, Class.forName throws and restoreWindows skips that window.
     */
    private class ClassRemapObjectInputStream(inputStream: InputStream) : ObjectInputStream(inputStream) {
        override fun readClassDescriptor(): ObjectStreamClass {
            val descriptor = super.readClassDescriptor()
            val name = descriptor.name

            // Classes stored under the old package are looked up under the new one.
            if (!name.startsWith("com.qamar")) return descriptor

            // replace changes every occurrence of the prefix in the name, not only the leading
            // one.
            val newName = name.replace("com.qamar", "com.daltalin")
            val newDescriptor = ObjectStreamClass.lookup(Class.forName(newName))

            // Keep the stored descriptor when the serial versions differ.
            if (newDescriptor.serialVersionUID != descriptor.serialVersionUID) return descriptor

            return newDescriptor
        }
    }
}
