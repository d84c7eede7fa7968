/*
 * Creates one Java class or interface file from a name, a package and a folder, then opens it in a
 * JavaEditorWindow. setTemplateType picks the kind and sets the title, so callers should call it
 * before the user confirms; type starts at 0, which is the class type. derivePackageName pre-fills
 * the package from the current directory. It refills it when a folder under src is picked through
 * the FileDialog callback. On confirm, the package path is appended when the folder looks like a
 * source root, parent folders are made, and JavaTemplates writes the file.
 */
package com.daltalin.templates.java

import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Dialog
import com.daltalin.editor.java.JavaEditorWindow
import com.daltalin.filemanager.FileDialog
import com.daltalin.filemanager.FileManager
import com.qamar.terminal.R
import java.io.File
import java.io.IOException
import unnamed.JavaTemplates

class NewJavaTemplateDialog(context: AppContext) : Dialog(context), View.OnClickListener, FileDialog.OnFileSelectedListener {
    private val nameView: EditText
    private val packageView: EditText
    private val pathView: TextView
    private val mainMethodOption: CheckBox
    private val mainMethodLayout: LinearLayout
    private var type: Int = 0

    init {
        setContent(R.layout.javatemplatedialog)

        val manager = context.getService(FileManager::class.java)

        nameView = findViewById(R.id.name)
        packageView = findViewById(R.id.class_package)
        packageView.setText(derivePackageName(manager.currentDirectory))
        pathView = findViewById(R.id.path)
        pathView.setText(manager.currentDirectory.getPath())

        val button = findViewById<ImageButton>(R.id.path_selecter)
        button.setOnClickListener(this)
        mainMethodLayout = findViewById(R.id.main_method_layout)
        mainMethodOption = findViewById(R.id.main_method_option)
        setPositiveButtonText("Save")
    }


    /**
     * Callers pass classType or interfaceType; any other value matches neither branch here nor in
     * onPositiveButtonClicked. Interfaces hide the main-method option because createInterface
     * takes no such flag.
     */
    fun setTemplateType(type: Int) {
        this.type = type

        if (type == TYPE_CLASS) {
            title = "New Class"
        } else if (type == TYPE_INTERFACE) {
            title = "New Interface"
            mainMethodLayout.setVisibility(View.GONE)
        }
    }

    override fun onClick(view: View) {
        val dialog = FileDialog(context)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.setOnFileSelectedListener(this)
        dialog.open()
    }

    /**
     * Only paths containing "/src" refill the package field; an empty result, as for
     * "/a/src/main/java", keeps whatever the user typed.
     */
    override fun onFileSelected(folder: File): Boolean {
        val path = folder.getPath()
        if (path.matches(".*/src.*".toRegex())) {
            pathView.setText(folder.getPath())
            val pack = derivePackageName(folder)
            if (!pack.isEmpty()) {
                packageView.setText(pack)
            }
        } else {
            pathView.setText(folder.getPath())
        }

        return true
    }

    override fun onPositiveButtonClicked() {
        val name = nameView.getText().toString()
        if (name.isEmpty()) {
            Toast.makeText(context, "Name can't be empty", Toast.LENGTH_LONG).show()
            return
        } else if (name.matches(".+?\\.java".toRegex())) {
            Toast.makeText(context, "Don't add .java to the name", Toast.LENGTH_LONG).show()
            return
        }

        val pack = packageView.getText().toString()
        var path = pathView.getText().toString()

        if (path.isEmpty()) {
            Toast.makeText(context, "Select a path", Toast.LENGTH_LONG).show()
            return
        }

        // A path ending in "src" or in a source set's "src/<set>/java" gets the package folders
        // appended, e.g. "/p/src" plus "com.ex" gives "/p/src/com/ex".
        if (path.matches(".*src(/[^/]*/java)?".toRegex()) && !pack.isEmpty()) {
            path += '/' + pack.replace('.', '/')
        }

        val fileName = "$name.java"
        val file = File(path, fileName)
        // Creates the parent and package folders, for example "/p/src/com/ex", before the
        // existence check and before JavaTemplates writes into them.
        file.getParentFile().mkdirs()
        if (file.exists()) {
            Toast.makeText(context, "File already exists", Toast.LENGTH_LONG).show()
            return
        }

        try {
            // The main-method checkbox is read only for classes.
            if (type == TYPE_CLASS) {
                JavaTemplates.createClass(context, pack, name, mainMethodOption.isChecked(), file)
            } else if (type == TYPE_INTERFACE) {
                JavaTemplates.createInterface(context, pack, name, file)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(context, "An error occured while creating the template", Toast.LENGTH_LONG).show()
            return
        }

        // The editor opens only after the write succeeded; an IOException returns before this
        // point and leaves the dialog open.
        val uri = Uri.fromFile(file)
        val window = JavaEditorWindow(uri)
        window.init(context)
        window.open()

        close()
    }

    companion object {
        private const val serialVersionUID = 0L

        /**
         * Kept private; callers reach these values through classType and interfaceType.
         */
        private val TYPE_CLASS = 0
        private val TYPE_INTERFACE = 1

        val classType: Int
            get() = TYPE_CLASS

        val interfaceType: Int
            get() = TYPE_INTERFACE

        // Package name from the path below "src/", skipping an optional "<set>/java/" segment
        private fun derivePackageName(file: File): String {
            if (file.getPath().contains("src/")) {
                // For example, "/a/src/main/java/com/ex" and "/a/src/com/ex" both give "com.ex",
                // and "/a/src/main/java" gives ""; the lazy match strips only up to the first
                // "/src/".
                val path = file.getPath().replaceFirst("^.*?/src/([^/]*/java(/|$))?".toRegex(), "")
                return path.replace('/', '.')
            }

            return ""
        }
    }
}
