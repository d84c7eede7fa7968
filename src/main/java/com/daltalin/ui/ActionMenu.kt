package com.daltalin.ui

import android.content.Context
import android.graphics.PorterDuff
import android.view.Menu
import android.widget.PopupMenu
import unnamed.ActionItem
import com.qamar.terminal.R

/**
 * The ActionMenu class is a high level wrapper around the default Android Menu
 * framework to make it easier to handle menu actions, programmatically hide/disable
 * them and create nested menu entries from actions that have a parent action.
 */
class ActionMenu constructor(private val context: Context) {
    /**
     * LinkedHashMap keeps insertion order, so currentActions and the built menus follow the order
     * actions were added. Adding an action that is already present replaces its state with a fresh
     * one (hidden and disabled reset) without moving it.
     */
    private val actions: LinkedHashMap<ActionItem, ActionState> = LinkedHashMap()

    /**
     * The flags used to filter the current actions. Only actions whose mode shares
     * a flag with this value are part of [currentActions]. Changing the value
     * notifies the listeners.
     */
    var filter: Int = 1
        set(flags) {
            // Don't notify the listeners if nothing has changed
            if (field == flags) {
                return
            }
            field = flags
            notifyListeners()
        }
    private val listeners: MutableList<OnActionMenuModifiedListener> = ArrayList()

    /**
     * Interface used for detecting changes to the [ActionMenu] structure.
     */
    interface OnActionMenuModifiedListener {
        /**
         * This function gets called whenever the [ActionMenu] is changed in any way,
         * e.g. when actions are added/removed/disabled/hidden etc
         */
        fun onModified()
    }

    /**
     * Returns the total number of actions assigned to this menu.
     *
     * @return The total number of actions assigned to this menu.
     */
    val actionCount: Int
        get() = actions.size

    /**
     * Returns the actions of this menu that are not disabled and whose mode
     * matches the current [filter], in the order they were added.
     *
     * @return The current list of actions for this menu.
     */
    val currentActions: List<ActionItem>
        get() = actions.asSequence()
            .filter { e -> !e.value.disabled }
            .filter { e -> (e.key.mode and this.filter) != 0 }
            .map { e -> e.key }
            .toList()

    /**
     * Adds a [ActionItem] to this menu
     *
     * @param action
     * The action to add.
     */
    fun addAction(action: ActionItem) {
        // Add the action
        actions.put(action, ActionState())
        // Notify all listeners
        notifyListeners()
    }

    /**
     * Adds a list of [ActionItem]s to this menu.
     *
     * @param actions
     * The list of [ActionItem]s to add.
     */
    fun addActions(actions: Collection<ActionItem>) {
        // Listeners are notified once per added action, not once for the whole batch.
        for (action in actions) {
            addAction(action)
        }
    }

    /**
     * Removes all actions from this menu and notifies the listeners
     * if anything was removed.
     */
    fun clear() {
        // Break if the list is already empty
        if (actions.isEmpty()) {
            return
        }
        // Only the actions are dropped; registered listeners stay.
        actions.clear()
        // Notify all listeners that the menu has changed
        notifyListeners()
    }

    /**
     * Attempts to find an action item which matches the passed identifier
     *
     * @param id
     * The target action item identifier to query with
     *
     * @return Returns the action item on success, returns null otherwise
     */
    fun findActionById(id: Int): ActionItem? {
        // 0 is the parent id of top-level actions in populateMenu, so it is never looked up as an
        // action.
        if (id == 0) {
            return null
        }
        for (searchAction in actions.keys) {
            if (searchAction.id == id) {
                return searchAction
            }
        }
        return null
    }

    /**
     * Returns if the current ActionMenu contains the passed action or not
     *
     * @param id
     * The target action item identifier to query with
     *
     * @return Whether the passed action is in this menu or not
     */
    fun hasAction(id: Int): Boolean {
        return findActionById(id) != null
    }

    /**
     * Marks the registered action as hidden. Hidden actions stay in the
     * menu, but their menu items are disabled.
     *
     * @param action
     * The action to hide
     */
    fun hideAction(action: ActionItem) {
        // All state accessors require the exact registered key and throw for unknown actions
        // instead of returning a default.
        val state = actions[action]
                ?: throw IllegalArgumentException("The passed action doesn't exist")
        // The ActionState setter already notifies on a real change, so this call can notify the
        // listeners a second time.
        state.hidden = true
        notifyListeners()
    }

    /**
     * Shows a registered but hidden action again to this menu.
     *
     * @param action
     * The action to show.
     */
    fun showAction(action: ActionItem) {
        val state = actions[action]
                ?: throw IllegalArgumentException("The passed action doesn't exist")
        state.hidden = false
        notifyListeners()
    }

    /**
     * Returns the current hidden state of the passed action.
     *
     * @param action
     * The action to query
     *
     * @return Returns if the passed action is currently hidden or not
     */
    fun isHidden(action: ActionItem): Boolean {
        val state = actions[action]
                ?: throw IllegalArgumentException("The passed action doesn't exist")
        return state.hidden
    }

    /**
     * Disables the registered action from this menu. Disabled actions
     * will be excluded from the [currentActions] list, so such actions
     * won't be shown in the menu at all.
     *
     * @param action
     * The action to disable
     */
    fun disableAction(action: ActionItem) {
        val state = actions[action]
                ?: throw IllegalArgumentException("The passed action doesn't exist")
        state.disabled = true
        notifyListeners()
    }

    /**
     * Activates a registered but disabled action again to this menu.
     *
     * @param action
     * The action to enable.
     */
    fun enableAction(action: ActionItem) {
        val state = actions[action]
                ?: throw IllegalArgumentException("The passed action doesn't exist")
        state.disabled = false
        notifyListeners()
    }

    /**
     * Returns the current disabled state of the passed action.
     *
     * @param action
     * The action to query
     * @return Returns if the passed action is currently disabled or not
     */
    fun isDisabled(action: ActionItem): Boolean {
        val state = actions[action]
                ?: throw IllegalArgumentException("The passed action doesn't exist")
        return state.disabled
    }

    /**
     * Deactivates a registered action of this menu.
     * This is a synonym for calling the [disableAction] and [hideAction]
     * functions.
     *
     * @param action
     * The action to deactivate.
     */
    fun deactivateAction(action: ActionItem) {
        // Disable runs first, so a failing lookup throws before any state has changed.
        disableAction(action)
        hideAction(action)
    }

    /**
     * Deactivates a registered action identifier from this menu.
     * This is a synonym for calling the [findActionById],
     * [disableAction] and [hideAction] functions.
     *
     * @param actionId
     * The action id to disable and hide
     */
    fun deactivateAction(actionId: Int) {
        val action = findActionById(actionId)
                ?: throw IllegalArgumentException("The passed action doesn't exist")
        disableAction(action)
        hideAction(action)
    }

    /**
     * Activates a registered action again to this menu.
     * This is a synonym for calling the [enableAction] and
     * [showAction] functions.
     *
     * @param action
     * The action to activate.
     */
    fun activateAction(action: ActionItem) {
        enableAction(action)
        showAction(action)
    }

    /**
     * Activates a registered action identifier to this menu.
     * This is a synonym for calling the [findActionById],
     * [enableAction] and [showAction] functions.
     *
     * @param actionId
     * The action id to show and enable
     */
    fun activateAction(actionId: Int) {
        val action = findActionById(actionId)
                ?: throw IllegalArgumentException("The passed action doesn't exist")
        enableAction(action)
        showAction(action)
    }

    /**
     * Hides the action with this id; an unknown id is ignored.
     */
    fun hideItem(actionId: Int) {
        findActionById(actionId)?.let { hideAction(it) }
    }

    /**
     * Shows the action with this id again; an unknown id is ignored.
     */
    fun showItem(actionId: Int) {
        findActionById(actionId)?.let { showAction(it) }
    }

    /**
     * Puts the action with this id back into the menu, enabled and shown; an unknown id is ignored.
     */
    fun addItem(actionId: Int) {
        findActionById(actionId)?.let { activateAction(it) }
    }

    /**
     * Adds a [OnActionMenuModifiedListener] for this menu
     *
     * @param listener
     * The listener to register
     */
    fun addListener(listener: OnActionMenuModifiedListener) {
        // Don't add anything if its already in the list
        if (listeners.any { e -> e === listener }) {
            return
        }

        // Add the listener
        listeners.add(listener)
    }

    /**
     * Removes a [OnActionMenuModifiedListener]
     *
     * @param listener
     * The listener to remove
     */
    fun removeListener(listener: OnActionMenuModifiedListener) {
        listeners.removeAll { e -> e === listener }
    }

    /**
     * Notifies all registered menu listeners.
     * This function gets called automatically, when the menu
     * actions or their states change.
     */
    private fun notifyListeners() {
        // onModified must not add or remove listeners, because changing the list during this loop
        // makes the iterator throw ConcurrentModificationException.
        for (listener in listeners) {
            listener.onModified()
        }
    }

    /**
     * Clears the passed default [Menu] and fills it with the current top level
     * actions, creating sub menus for actions that have one.
     *
     * @param menu
     * The default Android [Menu] to populate actions in
     */
    fun populateMenu(menu: Menu) {
        populateMenu(menu, 0)
    }

    /**
     * Clears the passed default [Menu] and fills it with the current actions
     * whose parent is [parentId], creating sub menus for actions that have one.
     *
     * @param menu Default Android [Menu] to populate
     * @param parentId Parent item identifier, if any
     */
    fun populateMenu(menu: Menu, parentId: Int) {
        // Clean the menu first
        menu.clear()

        // Add new icons into the default menu
        val currentActions = currentActions
        for (action in currentActions) {
            // Make sure that we only add this level of sub-menus, so
            // we check for the parent action ID
            if (action.parent != parentId) {
                continue
            }

            // Check if we have a nested item inside, so we need to create a submenu
            if (!action.hasSubMenu()) {
                // No, add it the normal way
                addMenuItem(menu, action)
            } else {
                // Yes, create a sub menu and fill it
                addSubMenu(menu, action, currentActions)
            }
        }
    }

    /**
     * Populates the menu of the passed [PopupMenu] with the current [ActionItem]s.
     *
     * @param popupMenu
     * The default Android [PopupMenu] to populate actions in
     * @param parentId
     * The identifier of the parent action.  Only actions with the matching
     * parent identifier are added to this popup menu.
     */
    fun populatePopupMenu(popupMenu: PopupMenu, parentId: Int) {
        populateMenu(popupMenu.menu, parentId)
    }

    /**
     * Adds an [ActionItem] as a menu item to the given [Menu]
     *
     * @param parentMenu The target menu to add items to
     * @param action The [ActionItem] to add as menu item
     */
    private fun addMenuItem(
        parentMenu: Menu,
        action: ActionItem
    ) {
        // Create the default menu item and set its icon
        val actionItem = parentMenu.add(action.group, action.id, action.order, action.title)
        if (action.icon != 0) {
            // Create locally a mutable version of the drawable to set the color
            val itemIcon = context.resources.getDrawable(action.icon)
            // Resource drawables share their state between users. Mutating first keeps the color
            // filter from tinting other uses of the same icon.
            itemIcon.mutate()
            // SRC_ATOP tints only the icon's opaque pixels and leaves its transparent background
            // unchanged.
            itemIcon.setColorFilter(
                context.resources.getColor(R.color.actionColor),
                PorterDuff.Mode.SRC_ATOP
            )
            actionItem.icon = itemIcon
        }
        actionItem.setShowAsAction(action.showAsAction)

        // Set the shortcut if the item supports it
        if (action.shortcut != 0.toChar()) {
            actionItem.setAlphabeticShortcut(action.shortcut)
        }

        // Add the action handler
        actionItem.setOnMenuItemClickListener {
            action.runOnClick()
            // Returning true consumes the click, so Activity.onOptionsItemSelected is not called
            // for this item.
            true
        }

        // Set the enable state
        actionItem.isEnabled = !isHidden(action)
        actionItem.isVisible = !isDisabled(action)
    }

    /**
     * Adds an [ActionItem] as a sub menu item to the given [Menu]
     *
     * @param parentMenu The target menu to add items to
     * @param currentAction The action to add as sub menu, if it has children
     * @param visibleActions The list of currently visible and populated actions for quick parent child lookups
     */
    private fun addSubMenu(
        parentMenu: Menu,
        currentAction: ActionItem,
        visibleActions: List<ActionItem>
    ) {
        // Look if we have any sub items for the items menu at all.
        // This also checks for the active and visible flags
        val menuItems = visibleActions
            .filter { e -> e.parent == currentAction.id }
        // If there are no items, don't add any sub menu at all
        if (menuItems.isEmpty()) {
            // An action with a submenu but no visible children is left out entirely, not shown as
            // an empty entry.
            return
        }

        // Create the sub menu entry
        val subMenu = parentMenu.addSubMenu(
            currentAction.group,
            currentAction.id,
            currentAction.order,
            currentAction.title
        )

        // Check if the sub menu has an icon too
        if (currentAction.icon != 0) {
            // Create locally a mutable version of the drawable to set the color
            val subMenuIcon = context.resources.getDrawable(currentAction.icon)
            subMenuIcon.mutate()
            subMenuIcon.setColorFilter(
                context.resources.getColor(R.color.actionColor),
                PorterDuff.Mode.SRC_ATOP
            )
            subMenu.setIcon(subMenuIcon)
        }

        // Add all children to the sub menu
        for (subAction in menuItems) {
            if (!subAction.hasSubMenu()) {
                // No menu for this action, just add a sub item
                addMenuItem(subMenu, subAction)
            } else {
                // Nested sub menu
                addSubMenu(subMenu, subAction, visibleActions)
            }
        }
    }

    /**
     * Holds the hidden and disabled state of an action. All state changes
     * also notify the listeners of the [ActionMenu]
     */
    private inner class ActionState {
        var hidden = false
            set(state) {
                // Don't notify if nothing is changed
                if (field == state) {
                    return
                }
                field = state
                notifyListeners()
            }
        var disabled = false
            set(disable) {
                // Don't notify if nothing is changed
                if (field == disable) {
                    return
                }
                field = disable
                notifyListeners()
            }
    }

    companion object
}
