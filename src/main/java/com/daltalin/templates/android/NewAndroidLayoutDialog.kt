/*
 * Dialog that creates a new XML layout file, named by the user with ".xml" appended, in a folder
 * that starts as the file manager's current folder. Choosing a folder whose path lacks "/res" asks
 * for confirmation first. Save rejects an empty name or an existing file, writes the layout with
 * AndroidTemplates.createLayout, and opens the result before closing.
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
import com.daltalin.app.ui.ConfirmationDialog
import com.daltalin.app.ui.Dialog
import com.daltalin.filemanager.FileDialog
import com.daltalin.filemanager.FileManager
import com.qamar.terminal.R
import java.io.File
import java.io.IOException
import unnamed.AndroidTemplates

public class NewAndroidLayoutDialog(context:AppContext) : Dialog(context), View.OnClickListener, FileDialog.OnFileSelectedListener
	{
	private val nameView:EditText
	private val pathView:TextView
	
	init
		{
		setPositiveButtonText("Save")
		title = "New Layout"
		setContent(R.layout.newlayoutdialog)
		
		nameView = findViewById(R.id.name)
		pathView = findViewById(R.id.path)
		pathView.text = context.getService(FileManager::class.java).currentFolder.path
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
		if (!path.matches(".*\\/res.*".toRegex()))
			{
			val confirmationDialog = ConfirmationDialog(context)
			confirmationDialog.setMessage("Layout files are usually put inside a res folder.\nAre you sure you want to continue.")
			confirmationDialog.setOnConfirmedListener {
				pathView.text = folder.path
				}
			confirmationDialog.setPositiveButtonText("Yes")
			confirmationDialog.open()
			// True is returned at once, before the user answers. The path field changes only if
			// the confirmation is accepted, so declining leaves the earlier folder in place.
			return true
			}
		pathView.text = folder.path

		return true
		
		}
	
	override fun onPositiveButtonClicked()
		{
		val name = nameView.text.toString()
		if (name.length == 0)
			{
			Toast.makeText(context, "Name is empty", Toast.LENGTH_LONG).show()
			return
			}
		val path = pathView.text.toString()
		// With path "/p/app/src/main/res/layout" and name "main", the file is
		// "/p/app/src/main/res/layout/main.xml".
		val file = File(path, name + ".xml")
		if (file.exists())
			{
			Toast.makeText(context, "Name already taken", Toast.LENGTH_LONG).show()
			return
			}
		try
			{
			AndroidTemplates.createLayout(context, file)
			}
		catch (e:IOException)
			{
			// On failure the dialog stays open and no file is handed to the viewer.
			Toast.makeText(context, "An error occured while creating the template", Toast.LENGTH_LONG).show()
			return
			}
		
		context.resolveReceiver(Intent.ACTION_VIEW, Uri.fromFile(file))
		close()	
		}
		
		
	companion object
		{
		private val serialVersionUID: Long = 0L
		}
	}
