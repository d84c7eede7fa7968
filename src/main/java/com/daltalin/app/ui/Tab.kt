/*
 * Wraps a TextView as the handle of one window in a TabView. Assigning the window copies its title
 * and icon into the label. A click asks the label's parent strip to make this tab current. A long
 * click starts a drag whose local state is this Tab, which TabView's drag listener reads on the
 * drop.
 */
package com.daltalin.app.ui

import android.content.ClipData
import android.view.View
import android.widget.TextView
import com.daltalin.app.core.AppContext
import unnamed.dpToPx

/**
 * A window's tab in a slot's TabView. Its view shows the window's icon and title; a click makes the
 * window current and a long click starts dragging the tab to another slot.
 */
class Tab(context: AppContext) {

    /**
     * Null until window is first assigned; reading window before then fails on the null owner.
     */
    private var owner: Window? = null

    /** Set once the window exists; the tab takes its title and icon. */
    var window: Window
        get() = owner!!
        set(window) {
            owner = window
            title = window.title
            icon = window.icon
        }

    private val label = TextView(context)

    val tabView: View?
        get() = label

    var icon: Int = 0
        set(icon) {
            field = icon
            label.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        }

    var title: String = ""
        set(title) {
            field = title
            label.text = title
        }

    init {
        val padding = dpToPx(context, 8).toInt()
        label.setPadding(padding, padding, padding, padding)
        label.setOnClickListener { (label.parent as? TabView)?.setCurrentTab(this) }
        label.setOnLongClickListener {
            // The Tab itself travels as the drag's local state, and startDrag's result becomes the
            // long-click result.
            label.startDrag(ClipData.newPlainText(title, title), View.DragShadowBuilder(label), this, 0)
        }
    }
}
