/*
 * Keeps an ordered list of tabs that matches its child views one for one, and tracks which tab is
 * current. Every change to the list or to the current tab ends in update(), which dims the other
 * tabs and decides whether the strip shows. A change of current tab is then reported to the
 * changed listener. A drag that carries a Tab from another strip moves it here: it leaves its old
 * strip, joins the end of this one, becomes current and is reported to the dropped listener.
 */
package com.daltalin.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.widget.LinearLayout

/**
 * The tab strip of a WindowSlot. It keeps the slot's tabs in order and which one is current, and
 * takes tabs dropped from another slot. The strip shows when it holds more than one tab or the
 * current window asks for tabs.
 */
class TabView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    interface OnTabChangedListener {
        fun onTabChanged(oldTab: Tab?, newTab: Tab?)
    }

    interface OnTabDroppedListener {
        fun onTabDropped(tab: Tab)
    }

    private val tabs = ArrayList<Tab>()
    private var current: Tab? = null
    private var changedListener: OnTabChangedListener? = null
    private var droppedListener: OnTabDroppedListener? = null

    val currentTab: Tab?
        get() = current

    val currentTabPos: Int
        get() = tabs.indexOf(current)

    val windows: List<Window>
        get() = tabs.map { it.window }

    val tabCount: Int
        get() = tabs.size

    init {
        orientation = HORIZONTAL
        visibility = GONE
        setOnDragListener { _, event ->
            val tab = event.localState as? Tab
            // Only a drop of a tab this strip doesn't already hold moves it, and drops of its own
            // tabs are ignored. The label has to leave its old strip before addView can take it.
            if (tab != null && event.action == DragEvent.ACTION_DROP && !tabs.contains(tab)) {
                (tab.tabView?.parent as? TabView)?.removeTab(tab)
                addTab(tab)
                setCurrentTab(tab)
                droppedListener?.onTabDropped(tab)
            }
            // Answering true only for tab drags keeps this strip receiving that drag's later
            // events, including the drop.
            tab != null
        }
    }

    fun setOnTabChangedListener(listener: OnTabChangedListener) {
        changedListener = listener
    }

    fun setOnTabDroppedListener(listener: OnTabDroppedListener) {
        droppedListener = listener
    }

    /**
     * A tab that is not in this view, or the current one, changes nothing.
     */
    fun setCurrentTab(tab: Tab?) {
        if (tab == current || (tab != null && !tabs.contains(tab))) return
        val oldTab = current
        current = tab
        // The strip is brought up to date before the listener runs, so the listener sees the new
        // state.
        update()
        changedListener?.onTabChanged(oldTab, tab)
    }

    /**
     * A position outside the tabs changes nothing.
     */
    fun setCurrentTab(pos: Int) {
        tabs.getOrNull(pos)?.let { setCurrentTab(it) }
    }

    fun setCurrentWindow(window: Window) {
        setCurrentTab(tabs.find { it.window === window })
    }

    fun containsWindow(window: Window): Boolean = tabs.any { it.window === window }

    fun indexOfTab(tab: Tab?): Int = tabs.indexOf(tab)

    /**
     * The first tab added to an empty view becomes the current one.
     */
    fun insertTab(pos: Int, tab: Tab) {
        // Out-of-range positions are clamped, so -3 inserts first and 99 appends.
        val position = pos.coerceIn(0, tabs.size)
        tabs.add(position, tab)
        addView(tab.tabView, position)
        if (current == null) setCurrentTab(tab) else update()
    }

    fun addTab(tab: Tab) = insertTab(tabs.size, tab)

    /**
     * Removing the current tab makes the one after it current, or the last one.
     */
    fun removeTab(tab: Tab) {
        val pos = tabs.indexOf(tab)
        if (pos == -1) return
        tabs.removeAt(pos)
        removeView(tab.tabView)
        // Example: with tabs A, B, C and B current, removing B makes C current. If C is current
        // and is removed, B becomes current. Removing the only tab leaves none current.
        if (tab == current) setCurrentTab(tabs.getOrNull(pos) ?: tabs.lastOrNull()) else update()
    }

    fun clear() {
        tabs.clear()
        removeAllViews()
        // This reports the old current tab to the changed listener unless none was current.
        // update() runs again because setCurrentTab returns early when nothing changes.
        setCurrentTab(null)
        update()
    }

    private fun update() {
        for (tab in tabs) tab.tabView?.alpha = if (tab == current) 1f else 0.5f
        visibility = if (tabs.size > 1 || current?.window?.showTabs == true) VISIBLE else GONE
    }
}
