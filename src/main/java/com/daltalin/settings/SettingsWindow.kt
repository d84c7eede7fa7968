/*
 * Hosts the settings list in an app window titled Settings, built from the tree that
 * SettingsModule returns. The action bar's back button is made visible and moves the list up one
 * level.
 */
package com.daltalin.settings

import android.view.View
import com.daltalin.app.ui.Window
import unnamed.SettingsModule

class SettingsWindow : Window() {

    /**
     * Transient keeps this view out of Java serialization, and init() assigns it.
     */
    @Transient private lateinit var settingsView: SettingsView

    override fun init() {
        setRestorable(false)
        title = "Settings"

        val backButton = actionBar.backButton
        backButton.visibility = View.VISIBLE
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // At the root level this call leaves the list unchanged.
                settingsView.navigateToParent()
            }
        })

        val setting = context.getService(SettingsModule::class.java).getSettings()
        settingsView = SettingsView(context, setting)
        setContent(settingsView)
    }

    companion object {
        private val serialVersionUID = 1L
    }

}
