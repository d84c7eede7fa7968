/*
 * Base for toolbar-backed action bars that mirrors an action menu into the subclass's toolbar.
 * Callers add, find, deactivate or hide actions through the current menu. The bar listens to that
 * menu, and each reported change or newly set menu posts a rebuild of the toolbar's menu. Mode
 * flags are stored as the menu's filter.
 */
package com.daltalin.ui

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import unnamed.ActionItem
import com.qamar.terminal.R

abstract class AbstractActionBar : FrameLayout, ActionMenu.OnActionMenuModifiedListener {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Stays true from scheduling until the posted rebuild runs, so three changes before it runs
     * cause one populateMenu call.
     */
    private var menuUpdatePending: Boolean = false

    private var actionMenu: ActionMenu

    init {
        actionMenu = ActionMenu(context)
        actionMenu.addListener(this)

        // The toolbar is supplied by the subclass, so it is styled after construction
        post {
            val color = context.resources.getColor(R.color.actionColor)

            toolbar.apply {
                setTitleTextColor(color)
                setSubtitleTextColor(color)

                // mutate gives this toolbar its own copy of the icon, so the tint does not reach
                // other users of that drawable.
                overflowIcon?.apply {
                    mutate()
                    setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
    }

    /**
     * A bit set kept on the menu, so it follows a replaced menu. Example: mode 1, addMode(2) gives
     * 3, then removeMode(1) gives 2.
     */
    var mode: Int
        get() = menu.filter
        set(value) { menu.filter = value }

    abstract val toolbar: Toolbar

    var title: CharSequence
        get() = toolbar.title
        set(title) {toolbar.title = title}

    var menu: ActionMenu
        get() = actionMenu
        set(value) {
            // The getter still returns the old menu here, so detaching first stops the old menu
            // from triggering rebuilds.
            menu.removeListener(this)
            actionMenu = value
            menu.addListener(this)
            scheduleMenuUpdate()
        }

    fun addMode(mode: Int) {
        this.mode = this.mode or mode
    }

    fun removeMode(mode: Int) {
        this.mode = this.mode and mode.inv()
    }

    fun addAction(action: ActionItem) = menu.addAction(action)

    fun findAction(id: Int): ActionItem? = menu.findActionById(id)

    fun removeAction(action: ActionItem) = menu.deactivateAction(action)

    /**
     * Unlike discardAction, an unknown id throws here.
     */
    fun removeActionById(id: Int) = removeAction(findAction(id) ?: throw IllegalArgumentException("An action with the id $id does not exist."))

    fun deleteAction(action: ActionItem) = menu.hideAction(action)

    fun deleteActionById(id: Int) = deleteAction(findAction(id) ?: throw IllegalArgumentException("An action with the id $id does not exist."))

    /**
     * Ids the menu does not hold are ignored.
     */
    fun discardAction(actionId: Int) {
        if (!menu.hasAction(actionId)) return
        menu.deactivateAction(actionId)
    }

    private fun scheduleMenuUpdate() {
        if (menuUpdatePending) return
        menuUpdatePending = true
        post {
            menu.populateMenu(toolbar.menu)
            menuUpdatePending = false
        }
    }

    override fun onModified() {
        scheduleMenuUpdate()
    }

    fun getActionViewById(id: Int): View {
        val action = findAction(id) ?: throw IllegalArgumentException("No action with the passed id $id")
        return findActionView(action)
    }

    /**
     * The view id looked up is the hash code of the action's id.
     */
    fun findActionView(action: ActionItem): View {
        return toolbar.findViewById(action.id.hashCode())
    }
}
