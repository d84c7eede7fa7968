package com.daltalin.settings

import android.view.View
import com.daltalin.app.ui.Window
import unnamed.SettingsModule

class SettingsWindow : Window() {

    /**
     * Not serialized; init() rebuilds the view.
     */
    @Transient private lateinit var settingsView: SettingsView

    override fun init() {
        setRestorable(false)
        setTitle("Settings")

        val backButton = actionBar.backButton
        backButton.visibility = View.VISIBLE
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Moves up one level. At the top level nothing happens.
                settingsView.navigateToParent()
            }
        })

        // The settings tree comes from SettingsModule, and the view starts at its root.
        val setting = getContext().getService(SettingsModule::class.java).settings
        settingsView = SettingsView(getContext(), setting)
        setContent(settingsView)
    }

    companion object {
        private val serialVersionUID = 1L
    }

}
