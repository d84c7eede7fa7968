package com.daltalin.ui

/**
 * Use this annotation to bind a function to a menu action.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Action(
        val groupId: Int = 0,
        val order: Int = 0,
        val actionId: Int,
        val showAsAction: ShowAsAction = ShowAsAction.IF_ROOM,
        val shortcut: Char = 0.toChar(),
        val iconRes: Int = 0,
        val priority: Int = 1,
        val sortLevel: Int = 5,
        val checkable: Boolean = false,
        val titleRes: Int = 0
) {
    /**
     * Each action takes exactly one of these values, so they cannot be combined as flags.
     */
    enum class ShowAsAction {
        ALWAYS,
        IF_ROOM,
        NEVER,
        WITH_TEXT,
        COLLAPSE_ACTION_VIEW,
    }
}
