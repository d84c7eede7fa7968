/*
 * Binds a function to a menu action and carries that action's settings. Runtime retention keeps it
 * readable through reflection.
 */
package com.daltalin.ui

/**
 * Use this annotation to bind a function to a menu action.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Action(
        val id: Int = 0,
        val icon: Int = 0,
        val title: Int = 0,
        val showAsAction: ShowAsAction = ShowAsAction.IF_ROOM,
        val shortcut: Char = 0.toChar(),
        val group: Int = 0,
        val mode: Int = 1,
        val order: Int = 5,
        val subMenu: Boolean = false,
        val parent: Int = 0
) {
    /**
     * Display rule for the action, IF_ROOM by default.
     */
    enum class ShowAsAction {
        ALWAYS,
        IF_ROOM,
        NEVER,
        WITH_TEXT,
        COLLAPSE_ACTION_VIEW,
    }
}
