/*
 * Fills in the CSS case of TemplateDialog. templateFile joins the inherited path and name with a
 * .css suffix. createTemplate has WebTemplates write the style sheet there and asks the context to
 * open it. It returns true on success, while an IOException is logged, reported to the user and
 * yields false.
 */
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
        title = "New CSS Style"
    }

    override fun createTemplate(): Boolean {
        try {
            WebTemplates.createStyleSheet(templateFile)
            val uri = Uri.fromFile(templateFile)
            context.resolveReceiver(Intent.ACTION_VIEW, uri)

            return true
        } catch (e: IOException) {
            e.printStackTrace()
            LazyRunner.showMessage(context, "An error occurred while creating the style sheet")
        }

        return false
    }

    /**
     * Recomputed on every read, so name "site" gives "site.css" under the current path.
     */
    override val templateFile: File get() {
        return File(path, name + ".css")
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
