/*
 * Lets other code ask such a window, through isSaved(), whether its content is saved.
 */
package com.daltalin.app.util

/**
 * A window whose content can have unsaved changes.
 */
interface Savable {
    fun isSaved(): Boolean
}
