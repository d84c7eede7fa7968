/*
 * Dialog for viewing and editing one file: it shows the name, size, modification time and
 * execute/write/read flags. setFile, called directly or through open(file), must run before the
 * Save button, because the save path dereferences file with !!. The size is computed on a
 * background thread and posted back to the view. Save checks for an extension change, asks for
 * confirmation if one is found, then runs saveChanges: it renames the file, applies only the
 * changed permission flags, notifies the listener and closes.
 */
package com.daltalin.filemanager

import android.text.Selection
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.ConfirmationDialog
import com.daltalin.app.ui.Dialog
import com.qamar.terminal.R
import java.io.File
import java.text.DateFormat
import java.util.Date
import unnamed.UriChecker
import unnamed.post

class EditFileDialog : Dialog {
    private var file: File? = null
    private val nameView: EditText
    private val sizeView: TextView
    private val lastModifiedView: TextView
    private val executableOption: CheckBox
    private val writableOption: CheckBox
    private val readableOption: CheckBox
    private var listener: FileManager.OnFileOperationFinishedListener? = null

    /**
     * Computes the possibly slow size off the calling thread; the view is updated only through
     * post.
     */
    private inner class SizeUpdater(private val file: File) : Runnable {
        override fun run() {
            val size = FileManager.sizeOf(file)
            post({ sizeView.setText(UriChecker.formatSize(size)) })
        }
    }

    constructor(context: AppContext) : super(context) {
        setContent(R.layout.editfiledialog)

        setPositiveButtonText("Save")

        nameView = findViewById(R.id.file_name)
        sizeView = findViewById(R.id.file_size)
        lastModifiedView = findViewById(R.id.file_modification_time)
        executableOption = findViewById(R.id.file_executable)
        writableOption = findViewById(R.id.file_writable)
        readableOption = findViewById(R.id.file_readable)
    }

    fun setFile(file: File) {
        this.file = file
        title = file.getName()
        nameView.setText(file.getName())
        lastModifiedView.setText(DateFormat.getDateTimeInstance().format(Date(file.lastModified())))
        // A new thread is started on each setFile call.
        Thread(SizeUpdater(file)).start()
        // Preselects the base name so typing replaces it and keeps the extension. For
        // "report.tar.gz", indexOf gives 6, so "report" is selected; for a directory or a name
        // with no dot, the whole name is selected; for ".bashrc", end is 0 and the selection is
        // empty.
        var end: Int
        if (!file.isDirectory()) {
            end = file.getName().indexOf('.')
            if (end == -1) {
                end = file.getName().length
            }
        } else end = file.getName().length
        Selection.setSelection(nameView.getText(), 0, end)

        executableOption.setChecked(file.canExecute())
        writableOption.setChecked(file.canWrite())
        readableOption.setChecked(file.canRead())
    }

    fun setOnFileOperationFinishedListener(listener: FileManager.OnFileOperationFinishedListener) {
        this.listener = listener
    }

    fun open(file: File) {
        setFile(file)
        open()
    }

    override fun open() {
        // Asks for the soft keyboard to be visible when the dialog appears, for editing the name.
        // It relies on alertDialog already having a window.
        alertDialog.getWindow()!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        super.open()
    }

    override fun onPositiveButtonClicked() {
        val name = nameView.getText().toString()
        val nameExt = FileManager.extensionOf(name)
        val file = this.file!!
        val fileExt = FileManager.extensionOf(file)
        // Directories skip the check. So does a file whose new name gives the same
        // FileManager.extensionOf result: "a.txt" to "b.txt" saves at once, while "a.txt" to
        // "a.md" first shows the confirmation.
        if (file.isDirectory() || nameExt == fileExt) {
            saveChanges()
        } else {
            val dialog = ConfirmationDialog(context)
            dialog.setMessage("Are you sure you want to change the file extension.\nThe file could become unusable if you change the file extension.")
            dialog.setOnConfirmedListener {
                // saveChanges reads the name field again when it runs after confirmation.
                saveChanges()
            }
            dialog.open()
        }
    }

    private fun saveChanges() {
        val name = nameView.getText().toString()
        if (name.isEmpty()) {
            Toast.makeText(context, "Name can't be empty", Toast.LENGTH_LONG).show()
            return
        }
        val file = this.file!!
        val renamed: File
        // An unchanged name skips renaming, and only permissions are applied to the original file.
        if (name != file.getName()) {
            val parent = file.getParent()
            val newFile = File(parent, name)
            // exists() can also be true for the file itself when only the case differs on a
            // case-insensitive file system, hence the check below.
            if (newFile.exists()) {
                var invalidName = true
                // A change of case only is allowed when no other file matches the name case-insensitively
                if (file.getName().equals(name, true)) {
                    val files = file.getParentFile().listFiles()
                    var count = 0
                    // The count includes the file itself. Renaming "Notes.txt" to "notes.txt"
                    // gives a count of 1 when no sibling such as "NOTES.TXT" exists, and the
                    // rename goes ahead.
                    for (subFile in files) {
                        if (file.getName().equals(subFile.getName(), true)) {
                            count++
                        }
                    }
                    if (count == 1) {
                        invalidName = false
                    }
                }
                if (invalidName) {
                    Toast.makeText(context, "Name already taken", Toast.LENGTH_LONG).show()
                    return
                }
            }
            // A failed rename stops here, before any permission change and before the listener is
            // called.
            if (!file.renameTo(newFile)) {
                Toast.makeText(context, "Error couldn't rename", Toast.LENGTH_LONG).show()
                return
            }
            renamed = newFile
        } else {
            renamed = file
        }
        // Flags are compared with the file's current state, so only flags the user toggled are
        // written.
        val execChanged = executableOption.isChecked() != renamed.canExecute()
        val writeChanged = writableOption.isChecked() != renamed.canWrite()
        val readChanged = readableOption.isChecked() != renamed.canRead()
        // The ownerOnly argument false makes the File setter apply the flag to everybody, not just
        // the owner.
        if (execChanged && !renamed.setExecutable(executableOption.isChecked(), false)) {
            Toast.makeText(context, "Couldn't set execute permission", Toast.LENGTH_LONG).show()
        }
        if (writeChanged && !renamed.setWritable(writableOption.isChecked(), false)) {
            Toast.makeText(context, "Couldn't set write permission", Toast.LENGTH_LONG).show()
        }
        if (readChanged && !renamed.setReadable(readableOption.isChecked(), false)) {
            Toast.makeText(context, "Couldn't set read permission", Toast.LENGTH_LONG).show()
        }
        // Reached even when a permission change failed; those failures only show a toast.
        listener?.onFileOperationFinished()
        close()
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
