/*
 * Non-cancelable prompt that asks how to resolve a name conflict between a PathNode and a
 * destination. setNode, setDest and the listener must be set before open and before any button is
 * pressed, because each is dereferenced with !!. At open, the positive button becomes Overwrite
 * for a non-directory node, or Merge for a directory node going into a directory destination. Each
 * button closes the dialog and reports a FileManager action code. The code is ORed with
 * applyAllFlag when the "all" box is checked.
 */
package com.daltalin.filemanager

import android.widget.CheckBox
import android.widget.TextView
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Dialog
import com.qamar.terminal.R
import java.io.File

class FileConflictDialog : Dialog {
    private var node: PathNode? = null
    private val nameView: TextView
    private val allOption: CheckBox
    private var dest: File? = null
    /**
     * Set in open. For a directory node with a non-directory destination, open changes neither
     * this value nor the positive label.
     */
    private var positiveButtonAction: Int = 0

    private var listener: OnUserPromptFinishedListener? = null

    interface OnUserPromptFinishedListener {
        fun onPromptFinished(action: Int)
    }

    constructor(appContext: AppContext) : super(appContext) {
        title = "Conflict"
        setCancelable(false)
        setContent(R.layout.fileconflictdialog)
        nameView = findViewById(R.id.file_name)
        allOption = findViewById(R.id.option_all)
        setNegativeButtonText("Skip")
        setNeutralButtonText("Rename")
    }

    fun setNode(node: PathNode) {
        this.node = node
        nameView.setText(node.name)
    }

    fun setDest(dest: File) {
        this.dest = dest
    }

    fun setOnUserPromptFinishedListener(listener: OnUserPromptFinishedListener) {
        this.listener = listener
    }

    fun enableSkip() {
        enableButton(Dialog.NEGATIVE_BUTTON)
    }

    fun disableSkip() {
        disableButton(Dialog.NEGATIVE_BUTTON)
    }

    fun enableRename() {
        enableButton(Dialog.NEUTRAL_BUTTON)
    }

    fun disableRename() {
        disableButton(Dialog.NEUTRAL_BUTTON)
    }

    override fun open() {
        // The node type is checked first, so a file node always gets Overwrite, whatever the
        // destination is.
        if (!node!!.isDirectory) {
            setPositiveButtonText("Overwrite")
            positiveButtonAction = FileManager.overwriteAction()
        } else if (dest!!.isDirectory()) {
            setPositiveButtonText("Merge")
            positiveButtonAction = FileManager.mergeAction()
        }
        super.open()
    }

    override fun onPositiveButtonClicked() {
        close()
        val listener = this.listener!!
        // The other two buttons follow the same pattern: the action alone, or the action combined
        // with applyAllFlag.
        if (!allOption.isChecked()) {
            listener.onPromptFinished(positiveButtonAction)
        } else {
            listener.onPromptFinished(positiveButtonAction or applyAllFlag)
        }
    }

    override fun onNeutralButtonClicked() {
        close()
        val listener = this.listener!!
        if (!allOption.isChecked()) {
            listener.onPromptFinished(FileManager.renameAction())
        } else {
            listener.onPromptFinished(FileManager.renameAction() or applyAllFlag)
        }
    }

    override fun onNegativeButtonClicked() {
        close()
        val listener = this.listener!!
        if (!allOption.isChecked()) {
            listener.onPromptFinished(FileManager.skipAction())
        } else {
            listener.onPromptFinished(FileManager.skipAction() or applyAllFlag)
        }
    }

    companion object {
        /**
         * Bit ORed onto an action code to mean "apply to all conflicts". Listeners can test it
         * with "action and applyAllFlag".
         */
        const val applyAllFlag = 8
        private const val serialVersionUID = 0L
    }
}
