/*
 * Creates a web project folder under a chosen parent and opens its index.html. The path field
 * starts at the file manager's current directory. It is replaced by whatever the FileDialog
 * returns through onFileSelected. onPositiveButtonClicked refuses names with spaces and existing
 * folders, then has WebTemplates build the project.
 */
package com.daltalin.templates.web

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
import unnamed.LazyRunner
import unnamed.WebTemplates

class NewWebProjectDialog(context: AppContext) : Dialog(context), View.OnClickListener, FileDialog.OnFileSelectedListener {
    private val nameView: EditText
    private val pathView: EditText

    init {
        title = "New Web Project"
        setContent(R.layout.newwebprojectdialog)

        nameView = findViewById(R.id.project_name)
        pathView = findViewById(R.id.project_path)

        val manager = context.getService(FileManager::class.java)
        pathView.setText(manager.currentDirectory.getPath())

        val button = findViewById<ImageButton>(R.id.path_selecter)
        button.setOnClickListener(this)
        setPositiveButtonText("Save")
    }

    override fun onClick(view: View) {
        val dialog = FileDialog(context)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.setOnFileSelectedListener(this)
        dialog.open()
    }

    override fun onFileSelected(file: File): Boolean {
        pathView.setText(file.getPath())
        return true
    }

    override fun onPositiveButtonClicked() {
        val name = nameView.getText().toString()
        val path = pathView.getText().toString()

        // Spaces are the only name rule checked here.
        if (name.contains(" ")) {
            Toast.makeText(context, "Spaces is not allowed in project names", Toast.LENGTH_LONG).show()
            return
        }

        val file = File(path, name)
        if (file.exists()) {
            Toast.makeText(context, "Name is already taken", Toast.LENGTH_LONG).show()
            return
        }

        // The flag keeps the success steps outside the try, so only exceptions from
        // createWebProject lead to the failure message.
        var thrown = false
        try {
            WebTemplates.createWebProject(context, file)
        } catch (e: Exception) {
            Log.e(TAG, "Error while creating web project", e)
            thrown = true
        }

        if (!thrown) {
            LazyRunner.showMessage(context, "Project created")
            // index.html is opened from inside the new folder, for example "/sd/site/index.html"
            // for name "site" under "/sd".
            context.resolveReceiver(Intent.ACTION_VIEW, File(file, "index.html"))
            close()
        } else {
            // On failure the dialog stays open with its fields filled, so the user can change them
            // and try again.
            LazyRunner.showMessage(context, "Error couldn't create the project")
        }
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
