/*
 * Shows an Android layout XML file as a live view and switches to an XML editor on demand. init
 * sets the title and calls loadLayout, which runs inflateLayout off the UI thread and posts the
 * resulting view back as the window content. inflateLayout compiles the enclosing res folder with
 * aapt, unpacks the compiled layout and inflates its binary form. Edit creates the editor lazily,
 * and once it exists isSaved, onSerialize and onDeserialize defer to it.
 */
package com.daltalin.layouteditor

import android.content.Context
import android.content.res.XmlResourceParser
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Window
import com.daltalin.app.util.Savable
import com.daltalin.editor.markup.MarkupEditorWindow
import com.daltalin.editor.markup.XmlEditorWindow
import com.daltalin.ui.Action
import com.qamar.terminal.R
import java.io.File
import unnamed.Clock
import unnamed.FileHelper
import unnamed.FileLocator
import unnamed.FileUtils
import unnamed.UriChecker
import unnamed.Unzipper

open class LayoutEditorWindow(val file: File) : Window(), Savable {

    /**
     * isRestorable also requires the file to exist, so a deleted file is never restored even when
     * this is true.
     */
    private var restorable = true
    private var editor: MarkupEditorWindow? = null

    override fun setRestorable(restorable: Boolean) {
        this.restorable = restorable
    }

    override fun isRestorable(): Boolean {
        return file.exists() && restorable
    }

    override fun isSaved(): Boolean {
        // With no editor created yet, nothing has been edited, so the window counts as saved.
        return editor == null || editor!!.isSaved()
    }

    override fun init() {
        title = file.name
        loadLayout()
    }

     private fun loadLayout() {
         // The bar is turned off on the UI thread once inflation ends, whether or not it
         // succeeded.
         enableProgressBar(true)

         Clock.runInBackground {

             val layout = inflateLayout()

             Clock.runOnUiThread {

                 // A null result leaves the current content in place.
                 layout?.let {
                     setContent(layout)
                 }

                 enableProgressBar(false)
             }
         }
     }

    // Compiles the resources with aapt and inflates the compiled layout through the hidden XmlBlock API.
    internal fun inflateLayout(): View? {
        try {
            val start = Clock.now()

            // This assumes the file sits in res/layout. For app/res/layout/main.xml it yields
            // app/res, which aapt receives as the resource folder.
            val resRoot = file.parentFile.parentFile
            val manifest = FileLocator.findUpward("AndroidManifest.xml", file) ?: return null
            // The output is named by the file's hash, so each layout gets its own package, and -f
            // lets aapt overwrite it on the next load.
            val resZip = File(AppContext.tmp, "layouteditor/" + file.hashCode() + ".res")
            resZip.parentFile.mkdirs()
            val process =
                AppContext.execute(
                    "aapt", "package", "-f", "-S",
                    resRoot.path,
                    "-M", manifest.path,
                    "-I", AppContext.lib + "/android.jar",
                    "-F", resZip.path
                )
            // aapt's output is drained before waitFor, so the process cannot stall on a full pipe.
            FileUtils.copy(process.inputStream, System.out)
            if (process.waitFor() != 0) {
                return null
            }

            val extractDir = File(resZip.parent, FileHelper.baseName(resZip))

            Unzipper.unzip(resZip, extractDir)
            // This is the packaged copy of the layout under the same name, compiled by aapt to
            // binary XML, which is the form XmlBlock reads.
            val layoutFile = File(extractDir, "res/layout/" + file.name)

            val xmlBlockClass = Class.forName("android.content.res.XmlBlock")
            val xmlBlockConstructor = xmlBlockClass.getConstructor(ByteArray::class.java)
            xmlBlockConstructor.isAccessible = true
            val xmlBlock = xmlBlockConstructor.newInstance(
                FileHelper.readBytes(
                    layoutFile
                )
            )

            val newParser = xmlBlockClass.getMethod("newParser")
            newParser.isAccessible = true
            val parser = newParser.invoke(xmlBlock) as XmlResourceParser

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val result = inflater.inflate(parser, null)

            val end = Clock.now()

            Log.i(TAG, "Loading layout took " + (end - start))

            return result
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    public override fun onSerialize() {
        if (editor != null) {
            if (editor!!.isInitialized) {
                editor!!.onSerialize()
            }
        }
    }

    override fun onDeserialize() {
        if (editor != null) {
            editor!!.onDeserialize()
        }
    }

    @Action(icon = R.drawable.ic_edit_black_24dp, title = R.string.edit, showAsAction = Action.ShowAsAction.IF_ROOM)
    private fun Edit() {
        // The editor is created once and reused, so later Edit calls return to the same editor
        // instance.
        if (editor == null) {
            editor = XmlEditorWindow(UriChecker.fromFile(file))
            editor!!.init(context)
        }
        windowManager.replaceWindow(this, editor!!)
    }

    companion object {
        private const val serialVersionUID: Long = 0
    }
}
