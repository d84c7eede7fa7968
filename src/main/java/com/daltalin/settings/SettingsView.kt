/*
 * Shows the children of one setting as a scrolling list and moves up and down the settings tree.
 * Each level gets a new SettingsAdapter built from the current setting's children, sorted, with
 * one SettingView per row. Taps on rows that have children come here and descend into that
 * setting. navigateToParent climbs back up and does nothing at a setting without a parent.
 */
package com.daltalin.settings

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import com.daltalin.app.core.AppContext
import java.util.Collections

class SettingsView(
        val appContext: AppContext,
        private var setting: SettingObject
        ) : ListView(appContext), View.OnClickListener {

    private class SettingsAdapter(
            private val settingsView: SettingsView,
            setting: SettingObject
            ) : BaseAdapter() {

        private val settings: MutableList<SettingObject>

        init {
            settings = setting.getChildren()
            // Uses SettingObject's natural ordering, so rows appear in that order rather than in
            // the order the children were added.
            Collections.sort(settings)
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup) : View {
            val setting = settings[i]
            val settingView = SettingView(settingsView.appContext, setting)
            // Only rows with children are redirected to the list, and leaf rows keep SettingView's
            // own click handling for editing.
            if (settings[i].getChildren().isNotEmpty()) {
                settingView.setOnClickListener(settingsView)
            }
            return settingView
        }

        override fun isEmpty(): Boolean {
            return settings.isEmpty()
        }

        override fun getCount(): Int {
            return settings.size
        }

        override fun getItem(position: Int): Any {
            return settings[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

    }

    init {
        adapter = SettingsAdapter(this, setting)
    }

    override fun onClick(view: View) {
        val clicked = (view as SettingView).setting
        if (clicked.getChildren().size > 0) {
            // setting tracks the level on screen so that navigateToParent knows where to climb
            // from.
            setting = clicked
            adapter = SettingsAdapter(this, clicked)
        }
    }

    fun navigateToParent() {
        val parent = setting.getParent()
        if (parent != null) {
            adapter = SettingsAdapter(this, parent)
            setting = parent
        }
    }

}
