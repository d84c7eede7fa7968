/*
 * Dialog that collects the settings for a new Android project and builds it under a chosen folder
 * with AndroidTemplates.createProject. The path, target SDK and minimum SDK fields are prefilled
 * from the current folder and the running device, and the path can be typed or picked. Save checks
 * the fields in a fixed order and marks only the first bad one with setError. It refuses an
 * existing project folder. On success it opens the generated activity source and closes; on
 * failure a toast is shown and the dialog stays open.
 */
package com.daltalin.templates.android

import android.content.Intent
import android.os.Build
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
import unnamed.AndroidTemplates

class NewAndroidProjectDialog(context: AppContext) : Dialog(context), View.OnClickListener, FileDialog.OnFileSelectedListener
	{
	private val projectNameView: EditText
	private val appNameView: EditText
	private val packageView: EditText
	private val activityNameView: EditText
	private val layoutNameView: EditText
	private val targetSdkView: EditText
	private val minSdkView: EditText
	private val pathView: EditText

	init
		{
		title = "New Android Project"
		setContent(R.layout.newandroidprojectdialog)
		projectNameView = findViewById(R.id.project_name)
		appNameView = findViewById(R.id.app_name)
		packageView = findViewById(R.id.project_package)
		activityNameView = findViewById(R.id.project_activity_name)
		layoutNameView = findViewById(R.id.project_layout_name)
		targetSdkView = findViewById(R.id.project_target_sdk)
		minSdkView = findViewById(R.id.project_min_sdk)
		pathView = findViewById(R.id.project_path)
		pathView.setText(context.getService(FileManager::class.java).currentFolder.path)
		val pathSelecter = findViewById<ImageButton>(R.id.path_selecter)
		pathSelecter.setOnClickListener(this)
		
		setPositiveButtonText("Save")

		// The target SDK defaults to the API level of the device the app is running on.
		targetSdkView.setText(Build.VERSION.SDK_INT.toString())

		// The default minimum is Jelly Bean (API 16), capped at the device level: API 30 gives 16,
		// and API 14 gives 14.
		val minSdkInt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) Build.VERSION_CODES.JELLY_BEAN else Build.VERSION.SDK_INT
		minSdkView.setText(minSdkInt.toString())
		}

	override fun onClick(view: View)
		{
		val fileDialog = FileDialog(context)
		fileDialog.setMode(FileDialog.SELECT_MODE)
		fileDialog.setOnFileSelectedListener(this)
		fileDialog.open()
		}	
		
	override fun onFileSelected(file: File): Boolean
		{
		pathView.setText(file.path)
		return true
		}
	
	override fun onPositiveButtonClicked()
		{
		val path = pathView.getText().toString()
		val projectName = projectNameView.getText().toString()
		val appName = appNameView.getText().toString()
		val pkg = packageView.getText().toString()
		val activityName = activityNameView.getText().toString()
		val layoutName = layoutNameView.getText().toString()
		val targetSdk = targetSdkView.getText().toString()
		val minSdk = minSdkView.getText().toString()
		// The space check runs before the empty check, so an empty name has no space and falls
		// through to "Required field". The other fields use isBlank, so whitespace alone counts as
		// missing for them.
		if (projectName.contains(" "))
			{
			projectNameView.setError("Project name can't have spaces")
			return
			}
		if (projectName.length == 0)
			{
			projectNameView.setError("Required field")
			return
			}
		if (appName.isBlank())
			{
			appNameView.setError("Required field")
			return
			}
		if (pkg.isBlank())
			{
			packageView.setError("Required field")
			return
			}
		if (activityName.isBlank())
			{
			activityNameView.setError("Required field")
			return
			}
		if (layoutName.isBlank())
			{
			layoutNameView.setError("Required field")
			return
			}
		if (targetSdk.isBlank())
			{
			targetSdkView.setError("Required field")
			return
			}
		if (minSdk.isBlank())
			{
			minSdkView.setError("Required field")
			return
			}
			// The project becomes a new folder named after the project inside the chosen path, so
			// the check below is on that folder, not on the path.
			val file = File(path, projectName)
		if (file.exists())
			{
			projectNameView.setError("Project name already taken")
			return
			}
		try
			{
			if (AndroidTemplates.createProject(context, appName, pkg, activityName, layoutName, targetSdk, minSdk, file))
				{
				Toast.makeText(context, "Project created", Toast.LENGTH_LONG).show()
				// For path "/sdcard/Proj", project "Demo", package "com.example.app" and activity
				// "Main", this opens "/sdcard/Proj/Demo/src/com/example/app/Main.java".
				context.resolveReceiver(Intent.ACTION_VIEW, File(file, "src/" + pkg.replace('.', '/') + "/" + activityName + ".java"))
				close()
				}
			else
				{
				Toast.makeText(context, "Error couldn't create project", Toast.LENGTH_LONG).show()
				}
			}
		catch (e:Exception)
			{
			// Any exception from creating the project is logged and reported in a toast, and the
			// dialog stays open.
			Log.e(TAG, "Error while creating the project")
			e.printStackTrace()
			Toast.makeText(context, "An error occured while creating the project", Toast.LENGTH_LONG).show()
			}
		}

	companion object
		{
		private val serialVersionUID = 0L
		}
	}
