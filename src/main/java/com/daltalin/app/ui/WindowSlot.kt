/*
 * A FrameLayout that holds a tab strip of windows and shows the current window's action bar and
 * content, or a "no windows" message when no tab is current. TabView reports tab changes back
 * through onTabChanged, which swaps the views, restores windows that are not yet initialized and
 * tells the WindowManager. Inserting a window marks this slot as the window's originalSlot.
 * Replacements are recorded in the shared replacedWindows map, so getOriginalWindows can list the
 * windows as they were before any replacement. appContext must be set before anything reaches the
 * window manager: the menu click, slotId, insertWindow or a tab change.
 */
package com.daltalin.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.daltalin.app.core.AppContext
import com.daltalin.ui.ActionBar
import com.qamar.terminal.R
import unnamed.SequenceUtils
import unnamed.ViewGroupUtils

class WindowSlot(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs),
    TabView.OnTabChangedListener,
    TabView.OnTabDroppedListener {
    
    /**
     * Must be assigned right after construction; reading it earlier throws, because it is
     * lateinit.
     */
    lateinit var appContext: AppContext
    /**
     * The slot's own bar; it fills actionBarHolder whenever no window is current.
     */
    private val actionBar: ActionBar
    private val actionBarHolder: ViewGroup
    private val tabView: TabView
    private val contentFrame: FrameLayout
    private val emptyMessage: TextView

    var showMenu = false
        set(value) {
            // Updates both the fallback bar and whichever bar currently sits in the holder, and
            // onTabChanged applies the flag again to each newly shown window bar.
            field = value
            val visibility = if (value) View.VISIBLE else View.GONE
            actionBar.menuButton.visibility = visibility
            getActionBar().menuButton.visibility = visibility
        }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with this as root attaches the layout, so the findViewById calls below can
        // find the holder, tab view, content frame and message.
        inflater.inflate(R.layout.window_slot, this)

        actionBar = ActionBar(context)
        actionBar.menuButton.setOnClickListener {
            getWindowManager().showMenu()
        }

        actionBarHolder = findViewById(R.id.actionbar_holder)
        actionBarHolder.addView(actionBar)

        tabView = findViewById(R.id.tabview)
        tabView.setOnTabChangedListener(this)
        tabView.setOnTabDroppedListener(this)

        contentFrame = findViewById(R.id.window_content)
        // A click on the slot itself moves focus to the content frame.
        setOnClickListener { contentFrame.requestFocus() }

        emptyMessage = findViewById(R.id.message_no_windows_open)
    }

    private fun getWindowManager(): WindowManager {
        return appContext.windowManager
    }

    val slotId: WindowManager.SlotId
        get() = appContext.windowManager.getSlotId(this)

    fun getCurrentWindowPos(): Int {
        return tabView.currentTabPos
    }

    fun getCurrentWindow(): Window? {
        return tabView.currentTab?.window
    }

    fun setCurrentWindow(window: Window?) {
        // Selecting a window first reveals a hidden slot.
        if (isSlotHidden()) {
            showSlot()
        }
        tabView.setCurrentTab(window?.tab)
    }

    fun getWindows(): List<Window> {
        return tabView.windows
    }

    fun setWindows(windows: List<Window>) {
        clearWindows()
        addWindows(windows)
    }

    /**
     * Example: tabs [A, B2] with replacedWindows {B2 → B}: B2 is found at 1 and removed, and B
     * goes in at 1, giving [A, B]. Map keys that are not in this slot (pos -1) are skipped,
     * because the map is shared by all slots.
     */
    fun getOriginalWindows(): List<Window> {
        val originalWindows = ArrayList(tabView.windows)
        for (replacement in replacedWindows.keys) {
            val pos = originalWindows.indexOf(replacement)
            if (pos == -1) continue

            val replaced = replacedWindows[replacement]
            originalWindows.removeAt(pos)
            originalWindows.add(pos, replaced!!)
        }
        return originalWindows
    }

    fun getActionBar(): ActionBar {
        // After onTabChanged the holder's first child is the current window's bar; when the holder
        // is empty this falls back to the slot's own bar.
        return SequenceUtils.firstOrNull(ViewGroupUtils.getChildren(actionBarHolder)) as ActionBar? ?: actionBar
    }

    fun isSlotVisible(): Boolean {
        return visibility == View.VISIBLE
    }

    fun isSlotHidden(): Boolean {
        return !isSlotVisible()
    }

    fun isMenuShown(): Boolean {
        return getActionBar().menuButton.visibility == View.VISIBLE
    }

    fun addWindow(window: Window) {
        insertWindow(-1, window)
    }

    /**
     * A pos past the end is clamped, so pos 9 with 3 tabs inserts at 3. A negative pos (addWindow
     * passes -1) recurses with the position after the current tab. After that call returns, the
     * window is found below and only made current. A window that is already present is never added
     * twice.
     */
    fun insertWindow(pos: Int, window: Window) {
        var position = pos
        if (position > tabView.tabCount) {
            position = tabView.tabCount
        }
        if (position < 0) {
            insertWindow(getCurrentWindowPos() + 1, window)
        }
        if (tabView.containsWindow(window)) {
            tabView.setCurrentWindow(window)
            return
        }

        // The window must already carry a tab; the !! throws otherwise.
        val tab = window.tab!!
        tabView.insertTab(position, tab)
        tabView.setCurrentTab(tab)
        window.originalSlot = slotId
    }

    fun addWindows(windows: List<Window>) {
        for (window in windows) {
            addWindow(window)
        }
    }

    /**
     * Unlike insertWindow, this makes a fresh Tab, links it to the window in both directions and
     * appends it. It neither makes it current nor sets originalSlot.
     */
    fun attachWindow(window: Window) {
        if (tabView.containsWindow(window)) return

        val tab = Tab(appContext)
        tab.window = window
        window.tab = tab
        tabView.addTab(tab)
    }

    fun indexOfWindow(window: Window?): Int {
        return if (window == null) -1 else tabView.indexOfTab(window.tab)
    }

    fun removeWindow(window: Window) {
        val tab = window.tab!!
        tabView.removeTab(tab)
        // Drops the entry keyed by this window, so a closed replacement no longer maps back to
        // what it replaced.
        replacedWindows.remove(window)
    }

    /**
     * The new window takes the old one's position. If the new window is the one the old window had
     * replaced, the swap is an undo and the entry is removed. Otherwise, with replaceOriginal, new
     * → old is recorded so getOriginalWindows reports the old window. Throws if the old window is
     * not in this slot.
     */
    fun replaceWindow(oldWindow: Window, newWindow: Window, replaceOriginal: Boolean) {
        val pos = indexOfWindow(oldWindow)
        if (pos == -1) {
            throw IllegalArgumentException("The window that is being replaced does not exist")
        }

        val tab = oldWindow.tab!!
        tabView.removeTab(tab)
        insertWindow(pos, newWindow)

        if (replacedWindows[oldWindow] === newWindow) {
            replacedWindows.remove(oldWindow)
        } else if (replaceOriginal) {
            replacedWindows[newWindow] = oldWindow
        }
    }

    fun containsWindow(window: Window): Boolean {
        return tabView.containsWindow(window)
    }

    fun clearWindows() {
        tabView.clear()
    }

    fun setCurrentWindow(pos: Int) {
        tabView.setCurrentTab(pos)
    }

    fun showSlot() {
        setVisibility(View.VISIBLE)
    }

    /**
     * The old window is hidden only if it was initialized. Clearing the holder and frame first
     * keeps exactly one window's views attached. With no new tab, the empty message shows and the
     * slot's own bar returns.
     */
    override fun onTabChanged(oldTab: Tab?, newTab: Tab?) {
        if (oldTab != null && oldTab.window.isInitialized) oldTab.window.onHide()
        actionBarHolder.removeAllViews()
        contentFrame.removeAllViews()

        emptyMessage.visibility = if (newTab == null) View.VISIBLE else View.GONE

        if (newTab != null) {
            val window = newTab.window
            // Windows are restored lazily, on first display.
            if (!window.isInitialized) window.restore(appContext)
            val actionBar = window.actionBar
            val content = window.getContent()

            actionBarHolder.addView(actionBar)
            // Each window bar gets the slot's showMenu state when it is shown.
            actionBar.menuButton.visibility = if (showMenu) View.VISIBLE else View.GONE
            contentFrame.addView(content)
            // getContent's result is taken as non-null here; the !! throws if it is null.
            content!!.requestFocus()
            // The window manager is told before window.onVisible runs.
            getWindowManager().notifyWindowVisible(window, this)
            window.onVisible()
        } else {
            actionBarHolder.addView(actionBar)
        }

        // A tab change in a hidden slot makes the window manager show all views.
        if (isSlotHidden()) {
            getWindowManager().showAllViews()
        }
    }

    override fun onTabDropped(tab: Tab) {
        // A tab dropped in from elsewhere now counts this slot as its window's original slot.
        tab.window.originalSlot = slotId
    }

    val isRegistered: Boolean
        get() = appContext.windowManager.getSlots().contains(this)

    companion object {
        // Maps a replacement window to the window it replaced. Shared, so it outlives the slots
        // that rebuildSlots swaps; WindowManager clears it when the activity is destroyed.
        internal val replacedWindows = HashMap<Window, Window>()
    }
}
