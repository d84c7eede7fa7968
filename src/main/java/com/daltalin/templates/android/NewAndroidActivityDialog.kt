/*
 * Dialog that creates a new Activity source file from a name, label, package and folder. The
 * package field starts from the current folder's path via computePackageName. Picking a folder
 * through the file picker refreshes the path and, when the folder yields one, the package. Save
 * validates each field in turn, appends the package folders when the path stops at a source root,
 * and refuses to overwrite an existing file. It then writes the activity with
 * AndroidTemplates.createActivity and asks the context to open the new file before closing.
 */
package com.daltalin.templates.android

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Dialog
import com.daltalin.filemanager.FileDialog
import com.daltalin.filemanager.FileManager
import com.qamar.terminal.R
import java.io.File
import java.io.IOException
import unnamed.AndroidTemplates
import unnamed.Clock

public class NewAndroidActivityDialog(context:AppContext) : Dialog(context), View.OnClickListener, FileDialog.OnFileSelectedListener
	{
	private val nameView:EditText
	private val labelView:EditText
	private val packageView:EditText
	private val pathView:TextView
	
	init
		{
		setPositiveButtonText("Save")
		title = "New Activity"
		setContent(R.layout.newactivitydialog)
		
		nameView = findViewById(R.id.name)
		labelView = findViewById(R.id.label)
		val fileManager = context.getService(FileManager::class.java)
		packageView = findViewById(R.id.activity_package)
		packageView.setText(computePackageName(fileManager.currentFolder))
		
		pathView = findViewById(R.id.path)
		pathView.text = fileManager.currentFolder.path
		
		val pathSelecter = findViewById<ImageButton>(R.id.path_selecter)
		pathSelecter.setOnClickListener(this)
		}
		
	override fun onClick(view:View)
		{
		val dialog = FileDialog(context)
		dialog.setMode(FileDialog.SELECT_MODE)
		dialog.setOnFileSelectedListener(this)
		dialog.open()
		}
		
	override fun onFileSelected(folder: File): Boolean
		{
		val path = folder.path
		// matches() needs the whole path to fit the pattern, so this accepts any path containing
		// "/src" anywhere, such as "/p/app/src/main/java/com". Returning false tells the picker
		// the choice was rejected.
		if (!path.matches(".*\\/src.*".toRegex()))
			{
			Clock.toast(context, "Activities can only be created inside a src folder")
			return false
			}
		else
			{
			pathView.text = folder.path
			val packageText = computePackageName( folder)
			// Picking the src folder or a source set's java folder itself yields no package. A
			// package typed earlier is then kept, and its folders are added to the path on save.
			if ( packageText.length != 0) packageView.setText(packageText)
			return true
			}
		}
	
	override fun onPositiveButtonClicked()
		{
		val name = nameView.text.toString()
		if (name.length == 0)
			{
			Toast.makeText(context, "Enter a name", Toast.LENGTH_LONG).show()
			return
			}
		val packageText = packageView.text.toString()
		if (packageText.length == 0)
			{
			Toast.makeText(context, "Enter a package", Toast.LENGTH_LONG).show()
			return
			}
		val label = labelView.text.toString()
		if (label.length == 0)
			{
			Toast.makeText(context, "Enter a label", Toast.LENGTH_LONG).show()
			return
			}
		var path = pathView.text.toString()
		if (path.length == 0)
			{
			Toast.makeText(context, "Select a path", Toast.LENGTH_LONG).show()
			return
			}
		if (!path.matches(".*\\/src.*".toRegex()))
			{
			Toast.makeText(context, "Activities can only be created inside a src folder", Toast.LENGTH_LONG).show()
			return
			}
		else 
		if (path.matches(".*src(/[^/]*/java)?".toRegex())) path += "/" + packageText.replace('.', '/')
		
		val file = File(path, name + ".java")
		if (file.exists())
			{
			Toast.makeText(context, "Name already taken", Toast.LENGTH_LONG).show()
			return
			}
		
		// On an IOException the dialog stays open and nothing is handed to the viewer.
		try
			{
			AndroidTemplates.createActivity(context, packageText, name, label, file)
			}
		catch (e:IOException)
			{
			Toast.makeText(context, "An error occured while creating the template", Toast.LENGTH_LONG).show()
			return
			}

		context.resolveReceiver(Intent.ACTION_VIEW, Uri.fromFile(file))
		close()	
		}
		
	
	companion object
		{
		private val serialVersionUID: Long = 0L
		
		// Drops everything up to "src/" (plus an optional "<set>/java/") and turns the rest into a package name
		private fun computePackageName(file: File):String
			{
			var packageName = ""
			// A path that ends in "src" itself, such as "/p/app/src", contains no "src/" and so
			// gives an empty package.
			if (file.path.indexOf("src/") != -1)
				{
				
				// For example, "/p/app/src/main/java/com/example/ui" gives "com.example.ui",
				// "/p/app/src/main/java" gives "", and "/p/src/com/example" gives "com.example".
				// The lazy ".*?" stops at the first "/src/".
				val regex = "^.*?\\/src\\/([^\\/]*\\/java(\\/|$))?"
				packageName = file.path.replaceFirst(regex.toRegex(), "").replace('/', '.')
				}
			return packageName
			}
		}
	}
