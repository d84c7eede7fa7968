/*
 * Base dialog that creates one file from a template: it shows a name field and a folder path,
 * prefilled from the file manager's current folder, and a file picker in select mode can replace
 * the folder. On Save it checks the name, the path, the target file and its extension, then calls
 * the subclass's createTemplate and closes only when that returns true. Subclasses supply
 * templateFile, and name and path are read from the views on each access.
 */
package com.daltalin.templates

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Dialog
import com.daltalin.filemanager.FileDialog
import com.daltalin.filemanager.FileManager
import com.qamar.terminal.R
import java.io.File
import unnamed.Clock

public abstract class TemplateDialog(context: AppContext) : Dialog(context), View.OnClickListener, FileDialog.OnFileSelectedListener
	{

	private val nameEditText: EditText
	private val pathText: TextView
	
	init
		{
		setContent(R.layout.template_dialog)
		setPositiveButtonText("Save")
		
		nameEditText = findViewById(R.id.name)
		pathText = findViewById(R.id.path)
		pathText.text = context.getService(FileManager::class.java).currentFolder.path
		
		val pathSelecter = findViewById<ImageButton>(R.id.path_selecter)
		pathSelecter.setOnClickListener(this)
		}
		
	val name: String
		get() = nameEditText.text.toString()
		
	val path: String
		get() = pathText.text.toString()
	
	// Any view click opens the picker, but the init block registers this listener only on the path
	// selector button.
	final override fun onClick(view: View)
		{
		val dialog = FileDialog(context)
		dialog.setMode(FileDialog.SELECT_MODE)
		dialog.setOnFileSelectedListener(this)
		dialog.open()
		}
		
	override fun onFileSelected(folder: File): Boolean
		{
		pathText.text = folder.path
		return true
		}
		
	final override fun onPositiveButtonClicked()
		{
		if (name.length == 0) 
			{
			Clock.toast(context, "Name is empty");
			return;
			}
		if(path.length == 0)
			{
			Clock.toast(context, "Path is empty");
			return;
			}
		// Read once, so the existence check and the extension check below look at the same File,
		// even if a subclass computes the property anew on each access.
		val templateFile = templateFile
		if(templateFile.exists())
			{
			Clock.toast(context, "File already exists");
			return;
			}	
		// A name that still carries the extension once it is stripped means the user typed it in
		val extension = FileManager.getFileExtension(templateFile)	
		if(extension == FileManager.getExtension(templateFile.getName().removeSuffix("." + extension)))
			{
			Clock.toast(context, "Don't enter the file extension");
			return;
			}
		// When createTemplate returns false, the dialog stays open and keeps the user's input.
		if (createTemplate()) 
			{
			close()	
			}
		}

	protected abstract val templateFile: File

	abstract fun createTemplate(): Boolean
	
	companion object
		{	
		private val serialVersionUID: Long = 0L
		}
	}
