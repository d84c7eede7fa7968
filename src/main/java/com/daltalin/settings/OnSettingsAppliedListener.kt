/*
 * Declares a no-argument callback for code that reacts once settings are applied.
 */
package com.daltalin.settings

interface OnSettingsAppliedListener {
    fun onSettingsApplied()
}
