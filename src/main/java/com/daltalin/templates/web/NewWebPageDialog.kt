/*
 * Fills in the HTML page case of TemplateDialog. templateFile joins the inherited path and name
 * with an .html suffix. createTemplate has WebTemplates write the page there, with the context,
 * and asks the context to open it. It returns true on success, while an IOException is logged,
 * reported to the user and yields false.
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

class NewWebPageDialog(context: AppContext) : TemplateDialog(context) {

    init {
        title = "New Web Page"
    }

    override fun createTemplate(): Boolean {
        try {
            WebTemplates.createWebPage(context, templateFile)
            val uri = Uri.fromFile(templateFile)
            context.resolveReceiver(Intent.ACTION_VIEW, uri)

            return true
        } catch (e: IOException) {
            e.printStackTrace()
            LazyRunner.showMessage(context, "An error occurred while creating the template")
        }

        return false
    }

    /**
     * Recomputed on every read, so name "index" gives "index.html" under the current path.
     */
    override val templateFile: File get() {
        return File(path, name + ".html")
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
