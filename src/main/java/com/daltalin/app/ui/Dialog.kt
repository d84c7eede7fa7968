/*
 * Adapts an Android AlertDialog to the app's Window type: the view from getContent() becomes the
 * alert's view, and open, close and isOpen map to show, dismiss and isShowing. Button labels are
 * set through the positive, neutral and negative setters, but clicks are wired in onShow. There
 * each button either runs a lambda set by its setOn…ButtonClickListener or falls back to an
 * overridable on…ButtonClicked method, which closes by default. Platform cancellation goes to
 * onCanceled instead.
 */
package com.daltalin.app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import com.daltalin.app.core.AppContext
import com.qamar.terminal.R

open class Dialog(context: AppContext) : Window(), DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnShowListener {

    protected val alertDialog: AlertDialog

    private var actionBarEnabled: Boolean = false
    private var onPositiveButtonClickListener: (() -> Unit)? = null
    private var onNeutralButtonClickListener: (() -> Unit)? = null
    private var onNegativeButtonClickListener: (() -> Unit)? = null

    /**
     * Stored on Window and also pushed to whichever title is visible: the alert's own title, or
     * the action bar once enableActionBar has run.
     */
    override var title: String
        get() = super.title
        set(title) {
            super.title = title

            if (!this.actionBarEnabled) {
                this.alertDialog.setTitle(title)
            } else {
                this.actionBar.title = title
            }
        }

    override val isOpen: Boolean
        get() = this.alertDialog.isShowing

    init {
        // Window is initialised first because the alert is built around getContent().
        this.init(context)

        this.alertDialog = AlertDialog.Builder(context)
                .setView(this.getContent())
                .setOnCancelListener(this)
                .create()

        // Every dialog starts with a Cancel button; subclasses relabel it or add others.
        this.setNegativeButtonText("Cancel")

        this.actionBar.menu.addItem(R.id.action_close)
    }

    public override fun init() {

    }

    protected fun onCanceled() {

    }

    /**
     * The buttons are registered with this no-op handler; their real click handling is installed
     * in onShow.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {}

    override fun setContent(layoutId: Int) {
        // Throws NullPointerException if the window manager finds no main slot.
        val slot = context.windowManager.findSlot(WindowManager.SlotId.SLOT_MAIN, true)
        this.setContent(layoutId, slot!!)
    }

    protected fun enableActionBar() {
        this.actionBar.title = this.title
        // Replaces the alert's title area with the action bar, after which title changes go to the
        // action bar.
        this.alertDialog.setCustomTitle(this.actionBar)
        this.actionBarEnabled = true
    }

    override fun open() {
        // The show listener is set before show, so onShow runs once the buttons exist.
        this.alertDialog.setOnShowListener(this)
        this.alertDialog.show()
    }

    override fun close() {
        this.alertDialog.dismiss()
    }

    fun setCancelable(cancelable: Boolean) {
        this.alertDialog.setCancelable(cancelable)
    }

    fun setPositiveButtonText(text: String) {
        this.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, this)
    }

    fun setNegativeButtonText(text: String) {
        this.alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, this)
    }

    fun setNeutralButtonText(text: String) {
        this.alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, text, this)
    }

    fun setOnPositiveButtonClickListener(listener: (() -> Unit)?) {
        this.onPositiveButtonClickListener = listener
    }

    fun setOnNeutralButtonClickListener(listener: (() -> Unit)?) {
        this.onNeutralButtonClickListener = listener
    }

    fun setOnNegativeButtonClickListener(listener: (() -> Unit)?) {
        this.onNegativeButtonClickListener = listener
    }

    /**
     * Takes this class's POSITIVE_BUTTON, NEUTRAL_BUTTON or NEGATIVE_BUTTON rather than the
     * DialogInterface codes. Throws NullPointerException when the type is unknown or the alert has
     * no such button.
     */
    fun enableButton(buttonType: Int) {
        var button: Button? = null
        if (buttonType == POSITIVE_BUTTON) {
            button = this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        } else if (buttonType == NEUTRAL_BUTTON) {
            button = this.alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        } else if (buttonType == NEGATIVE_BUTTON) {
            button = this.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        }

        if (button == null)
            throw NullPointerException("Button not available")

        button.visibility = View.VISIBLE
    }

    /**
     * An unknown type throws NullPointerException; the button is hidden with GONE, so it takes no
     * layout space.
     */
    fun disableButton(buttonType: Int) {
        val button: Button
        if (buttonType == POSITIVE_BUTTON) {
            button = this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        } else if (buttonType == NEUTRAL_BUTTON) {
            button = this.alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        } else if (buttonType == NEGATIVE_BUTTON) {
            button = this.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        } else {
            throw NullPointerException("Button not available")
        }

        button.visibility = View.GONE
    }

    /**
     * Setting each button's View click listener directly replaces AlertDialog's own handling,
     * which would dismiss the dialog on every click, so closing is left to the handler.
     */
    override fun onShow(dialogInterface: DialogInterface) {
        val positiveButton = this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val negativeButton = this.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val neutralButton = this.alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)

        // Without a custom listener each button falls back to its default handler
        if (positiveButton != null) {
            positiveButton.setOnClickListener {
                val listener = this.onPositiveButtonClickListener

                if (listener != null) listener()
                else this.onPositiveButtonClicked()
            }
        }

        if (neutralButton != null) {
            neutralButton.setOnClickListener {
                val listener = this.onNeutralButtonClickListener

                if (listener != null) listener()
                else this.onNeutralButtonClicked()
            }
        }

        if (negativeButton != null) {
            negativeButton.setOnClickListener {
                val listener = this.onNegativeButtonClickListener

                if (listener != null) listener()
                else this.onNegativeButtonClicked()
            }
        }
    }

    /**
     * Platform cancellation, such as the back key while the dialog is cancelable, lands here
     * rather than in onNegativeButtonClicked.
     */
    override fun onCancel(dialog: DialogInterface) {
        this.onCanceled()
    }

    /**
     * All three buttons simply close by default; subclasses override these to act first.
     */
    protected open fun onPositiveButtonClicked() {
        this.close()
    }

    protected open fun onNeutralButtonClicked() {
        this.close()
    }

    protected open fun onNegativeButtonClicked() {
        this.close()
    }

    companion object {
        val POSITIVE_BUTTON = 1
        val NEUTRAL_BUTTON = 0
        val NEGATIVE_BUTTON = -1
    }
}
