/*
 * Asks the user to confirm an action. It shows a padded 20sp message under a warning title, with a
 * Confirm button that runs the registered OnConfirmedListener and then closes, while the inherited
 * Cancel button only closes.
 */
package com.daltalin.app.ui

import android.widget.TextView
import com.daltalin.app.core.AppContext
import unnamed.Clock

class ConfirmationDialog : Dialog {
    private var listener: OnConfirmedListener? = null
    private val messageView: TextView

    constructor(appContext: AppContext) : super(appContext) {
        this.title = "Warning !"

        this.messageView = TextView(this.context)
        this.messageView.textSize = 20f
        // 25dp is converted to whole pixels, so the padding scales with screen density.
        val padding = Clock.dpToPx(this.context, 25f).toInt()
        this.messageView.setPadding(padding, padding, padding, padding)

        this.setContent(this.messageView)

        this.setPositiveButtonText("Confirm")
    }

    fun setMessage(message: String) {
        this.messageView.text = message
    }

    fun setOnConfirmedListener(listener: () -> Unit) {
        this.setOnConfirmedListener(ConfirmationListenerAdapter(listener))
    }

    fun setOnConfirmedListener(listener: OnConfirmedListener) {
        this.listener = listener
    }

    /**
     * Throws IllegalStateException if neither setOnConfirmedListener overload was called first.
     */
    public override fun onPositiveButtonClicked() {
        val listener = this.listener ?: throw IllegalStateException("You have to set the OnConfirmedListener on the ConfirmationDialog.")

        listener.onConfirmed()

        this.close()
    }

    interface OnConfirmedListener {
        fun onConfirmed()
    }

    companion object {
        private val serialVersionUID = 0L
    }
}
