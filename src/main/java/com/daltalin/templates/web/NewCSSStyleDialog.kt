package com.daltalin.templates.web

import android.content.Intent
import android.net.Uri
import com.daltalin.app.core.AppContext
import com.daltalin.templates.TemplateDialog
import java.io.File
import java.io.IOException
import unnamed.LazyRunner
import unnamed.WebTemplates

class NewCSSStyleDialog(context: AppContext) : TemplateDialog(context) {

    init {
        setTitle("New CSS Style")
    }

    /**
     * Returns true only after the sheet is written and opened; an IOException shows a message and
     * returns false.
     */
    override fun createTemplate(): Boolean {
        try {
            WebTemplates.createStyleSheet(getTemplateFile())
            val uri = Uri.fromFile(getTemplateFile())
            getContext().resolveReceiver(Intent.ACTION_VIEW, uri)

            return true
        } catch (e: IOException) {
            e.printStackTrace()
            LazyRunner.showMessage(getContext(), "An error occurred while creating the style sheet")
        }

        return false
    }

    override fun getTemplateFile(): File {
        // The file is the entered name plus ".css" inside the chosen path.
        return File(getPath(), getName() + ".css")
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
