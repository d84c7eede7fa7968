/*
 * Wraps a Kotlin lambda as an OnConfirmedListener that calls it on confirmation.
 */
package com.daltalin.app.ui

class ConfirmationListenerAdapter(private val function: () -> Unit) : ConfirmationDialog.OnConfirmedListener {
    override fun onConfirmed() {
        this.function()
    }
}
