/*
 * Shows a local HTML file in a WebView with a never-show-again checkbox. The checkbox state is
 * saved per file path when Ok is pressed, and open skips showing once it has been saved as
 * checked.
 */
package com.daltalin.app.ui

import android.webkit.WebView
import android.widget.CheckBox
import com.daltalin.app.core.AppContext
import com.qamar.terminal.R
import java.io.File
import unnamed.PrefStore

class InfoDialog(appContext: AppContext, private val htmlFile: File) : Dialog(appContext) {

    private val infoView: WebView
    private val neverShowAgainCheckBox: CheckBox
    private val preferences: PrefStore

    /**
     * Keying on the file path gives each HTML file its own flag.
     */
    private val neverShowAgainKey: String
        get() = "com.qamar.app.key.never_show_again_${this.htmlFile.path}"

    init {
        this.title = "Info"

        this.setContent(R.layout.infodialog)

        this.setNegativeButtonText("Ok")

        this.infoView = this.findViewById(R.id.info_view)
        this.neverShowAgainCheckBox = this.findViewById(R.id.never_show_again_checkbox)

        this.infoView.loadUrl("file://${htmlFile.absolutePath}")

        this.preferences = PrefStore(this.context, "infodialog")
    }

    override fun open() {
        val neverShowAgain = this.preferences.getBoolean(this.neverShowAgainKey, false)

        if (neverShowAgain)
            return

        super.open()
    }

    /**
     * Ok is the negative button here, so the flag is stored only on this path; cancelling leaves
     * it unchanged.
     */
    override fun onNegativeButtonClicked() {
        super.onNegativeButtonClicked()

        this.preferences.putBoolean(this.neverShowAgainKey, this.neverShowAgainCheckBox.isChecked)
        this.preferences.save()
    }
}
