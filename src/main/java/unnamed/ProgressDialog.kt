/*
 * Wraps the platform ProgressDialog around one FileOperation. The constructor sets up a horizontal
 * percent bar and two buttons, and each update call copies the operation's current state into the
 * dialog.
 */
package unnamed

import android.content.DialogInterface
import com.daltalin.filemanager.FileOperation

/**
 * Shows the progress of a FileOperation. Cancel stops the operation; Hide dismisses the dialog,
 * and the operation's notification takes over until it is tapped.
 */
class ProgressDialog(private val operation: FileOperation) : android.app.ProgressDialog(operation.appContext) {

    init {
        setProgressStyle(STYLE_HORIZONTAL)
        // Progress is a percent out of 100, the same scale as operation.percent.
        max = 100
        setTitle(operation.typeName.replaceFirstChar { it.uppercase() })
        setMessage("...")
        setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel") { _, _ -> operation.cancel() }
        // Hide has no action of its own; pressing a dialog button dismisses the dialog, and the
        // next update shows it again.
        setButton(DialogInterface.BUTTON_POSITIVE, "Hide") { _, _ -> }
    }

    /** Shows the current node and sizes, and shows the dialog again if it was hidden. */
    fun update() {
        // The size line appears only while isTaskDone is true, as processed over total, both
        // formatted by UriChecker.formatSize.
        val sizes = if (operation.isTaskDone)
            "\n" + UriChecker.formatSize(operation.processedSize) + " / " + UriChecker.formatSize(operation.totalSize)
        else ""
        setMessage((operation.currentNode?.name ?: "...") + sizes)
        isIndeterminate = operation.isIndeterminate
        progress = operation.percent
        if (!isShowing) show()
    }
}
