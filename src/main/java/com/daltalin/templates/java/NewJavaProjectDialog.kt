/*
 * Collects a project name, package and parent folder for a new Java project, creates the project
 * folder with a Main class inside it, then opens that class. The path field starts at the file
 * manager's current directory. A FileDialog can replace it, and its choice comes back through
 * onFileSelected. All the work happens in onPositiveButtonClicked. It validates the fields and
 * refuses an existing folder, then calls JavaTemplates in a fixed order: prepareProject first, and
 * createClass only if that returned true.
 */
package com.daltalin.templates.java

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Dialog
import com.daltalin.filemanager.FileDialog
import com.daltalin.filemanager.FileManager
import com.qamar.terminal.R
import java.io.File
import unnamed.JavaTemplates

class NewJavaProjectDialog(context: AppContext) : Dialog(context), View.OnClickListener, FileDialog.OnFileSelectedListener {
    private val nameView: EditText
    private val packageView: EditText
    private val pathView: EditText

    init {
        title = "New Java Project"
        setContent(R.layout.newjavaprojectdialog)

        nameView = findViewById(R.id.project_name)
        packageView = findViewById(R.id.project_package)
        pathView = findViewById(R.id.project_path)

        val manager = context.getService(FileManager::class.java)
        pathView.setText(manager.currentDirectory.getPath())

        val selector = findViewById<ImageButton>(R.id.path_selecter)
        selector.setOnClickListener(this)
        setPositiveButtonText("Save")
    }

    /**
     * Opens a folder picker with this dialog as its listener, so the chosen file lands in the path
     * field.
     */
    override fun onClick(view: View) {
        val dialog = FileDialog(context)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.setOnFileSelectedListener(this)
        dialog.open()
    }

    override fun onFileSelected(file: File): Boolean {
        // The selected path is copied as it is, with no check that it is a folder.
        pathView.setText(file.getPath())
        return true
    }

    override fun onPositiveButtonClicked() {
        val name = nameView.getText().toString()
        val pack = packageView.getText().toString()
        val path = pathView.getText().toString()

        //Validation
        // Project name can't have space in them
        if (name.contains(" ")) {
            // The checks run in order and stop at the first failing field, so a name with spaces
            // is reported before any blank field.
            nameView.setError("Spaces is not allowed in project names")
            return
        } else if (name.isBlank()) {
            nameView.setError("Required field")
            return
        } else if (pack.isBlank()) {
            packageView.setError("Required field")
            return
        } else if (path.isBlank()) {
            pathView.setError("Required field")
            return
        }

        // The project folder is the name under the path; for example path "/sd/p", name "App" and
        // package "com.ex" give folder "/sd/p/App" and main file "/sd/p/App/src/com/ex/Main.java".
        val file = File(path, name)
        val mainFile: File

        if (pack.isBlank()) {
            mainFile = File(file, "src/Main.java")
        } else {
            mainFile = File(file, "/src/" + pack.replace('.', '/') + "/Main.java")
        }

        // Runs only after validation, so an existing folder stops the run before anything is
        // written.
        if (file.exists()) {
            Toast.makeText(context, "Project name already taken", Toast.LENGTH_LONG).show()
            return
        }

        try {
            // Main is written and opened only when prepareProject made the project folders.
            if (JavaTemplates.prepareProject(file)) {
                JavaTemplates.createClass(context, pack, "Main", true, mainFile)
                Toast.makeText(context, "Project created", Toast.LENGTH_LONG).show()
                close()
                // The new Main.java is handed to the context to open only after the dialog has
                // closed.
                context.resolveReceiver(Intent.ACTION_VIEW, mainFile)
            } else {
                Toast.makeText(context, "Error couldn't create project", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Any exception from the template calls is logged and shown as a toast, and the dialog
            // stays open.
            Log.e(TAG, "Error while creating java project : " + e.message)
            Toast.makeText(context, "An error occured while creating java project", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
