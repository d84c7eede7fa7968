/*
 * Shows a dialog that reads a name and, when Create is pressed, makes a file or folder in the set
 * path. Problems are reported with a toast and the dialog stays open. setPath and setMode are
 * meant to be called before it is shown. The listener hears only about a successful creation, just
 * before the dialog closes.
 */
package com.daltalin.filemanager

import android.widget.EditText
import android.widget.Toast
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Dialog
import com.qamar.terminal.R
import java.io.File
import java.io.IOException

/**
 * Asks for a name and creates an empty file (or, in FOLDER_MODE, a folder) of that name in path.
 */
class NewFileDialog(context: AppContext) : Dialog(context) {

    private val nameView: EditText
    private var path: String = ""
    private var mode = FILE_MODE
    private var listener: FileManager.OnFileOperationFinishedListener? = null

    init {
        setContent(R.layout.newfiledialog)
        nameView = findViewById(R.id.file_name)
        title = "New file"
        setPositiveButtonText("Create")
    }

    fun setPath(path: String) {
        this.path = path
    }

    fun setMode(mode: Int) {
        this.mode = mode
        // The title follows the mode, and any value other than FOLDER_MODE makes a file.
        title = if (mode == FOLDER_MODE) "New folder" else "New file"
    }

    fun setOnFileOperationFinishedListener(listener: FileManager.OnFileOperationFinishedListener) {
        this.listener = listener
    }

    override fun onPositiveButtonClicked() {
        val name = nameView.text.toString()
        // As elsewhere, an empty or taken name keeps the dialog open.
        if (name.isEmpty()) {
            Toast.makeText(context, "Name can't be empty", Toast.LENGTH_LONG).show()
            return
        }
        // path is joined with the name exactly as typed.
        val file = File(path, name)
        if (file.exists()) {
            Toast.makeText(context, "Name already taken", Toast.LENGTH_LONG).show()
            return
        }
        val created = try {
            // mkdir creates only one level, so the parent must exist. Both calls return false when
            // nothing is created, and an IOException counts the same way.
            if (mode == FOLDER_MODE) file.mkdir() else file.createNewFile()
        } catch (e: IOException) {
            false
        }
        if (!created) {
            Toast.makeText(context, "Couldn't create " + name, Toast.LENGTH_LONG).show()
            return
        }
        // This is reached only after creation has succeeded, and the listener runs before close().
        listener?.onFileOperationFinished()
        close()
    }

    companion object {
        const val FILE_MODE = 0
        const val FOLDER_MODE = 1
    }
}
