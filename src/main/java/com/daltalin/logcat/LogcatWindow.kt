/*
 * Runs qamarlogcat in a terminal pinned to the bottom slot and lets the user filter it by tag and
 * priority. Setting either property restarts the terminal, and initTerminal then types a fresh
 * command built from both, so every filter change takes effect through a restart. The tag comes
 * from EnterTagBar, and the priority comes from a dialog whose clicks land in onClick.
 */
package com.daltalin.logcat

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.WindowManager
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.terminal.TerminalWindow
import com.daltalin.ui.Action
import com.qamar.terminal.R

@Suppress("unused")
class LogcatWindow : TerminalWindow(), DialogInterface.OnClickListener {

    /**
     * An empty tag matches all tags.
     */
    var tag: String = ""

    set(value) {
        field = value
        restart()
    }

    var priority = Priority.VERBOSE

    set(value) {
        field = value
        restart()
    }

    @Transient
    private var tagBar: EnterTagBar? = null

    override val preferredSlot: WindowManager.SlotId
        get() = WindowManager.SlotId.SLOT_BOTTOM

    override fun init() {
        super.init()
        title = "Logcat"
        setPS1("")
        setKeyboardEnabled(false)

        actionBar.discardAction(R.id.action_main_terminal)
        actionBar.discardAction(R.id.action_ide_restart_terminal)

        hideBottom(false)
        }

    override fun initTerminal() {
        super.initTerminal()
        setColorScheme(Color.BLACK, Color.WHITE)
        // *:S silences everything, and the next spec re-enables one tag at the level given by the
        // priority's first letter. Tag Net with DEBUG gives Net:D, and an empty tag with WARNING
        // gives *:W. The carriage return submits the line.
        write("qamarlogcat -v TAG color *:S ${if (tag.isNullOrEmpty()) "*" else tag}:${priority.name[0]}\r")
    }

    override fun close() {
        windowManager.removeWindow(this)
        onClose()
    }

    @Action(icon = R.drawable.ic_refresh_black_24dp, title = R.string.reset)
    private fun Reset() {
        // The buffer is cleared and awaited before the restart, so old entries are not shown
        // again; an interrupted wait still restarts.
        val process = AppContext.execute("qamarlogcat", "-c")
        try {
            process.waitFor()
        } catch (_: InterruptedException) {}
        restart()
    }

    @Action(title = R.string.by_tag, parent = R.id.action_filter)
    private fun filterByTag() {
        if (tagBar == null)
            tagBar = EnterTagBar(context, this)

        toggleBottom(tagBar!!)
    }

    @Action(title = R.string.by_priority, parent = R.id.action_filter)
    private fun filterByPriority() {

        val priorities = Priority.values()
        val items = Array(priorities.size) { "" }
        var selected = 0
        // Items follow Priority.values() order, which onClick relies on to map the chosen index
        // back to a priority.
        for (i in 0 until items.size) {
            items[i] = priorities[i].name

            if (priority == priorities[i])
                selected = i

        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Select priority")
        builder.setSingleChoiceItems(items, selected, this)

        builder.show()
    }

    // Parent entry that groups the filter actions.
    @Action(
        id = R.id.action_filter, icon = R.drawable.ic_filter_list_black_24dp, title = R.string.filter,
        subMenu = true
    )
    private fun Filter() {
    }

    @PossibleValues(values = [10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20])
    @Setting(category = "Logcat", defaultInt = 13)
    override fun setTextSize(value: Int) {
        terminalView?.setTextSize(value)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        priority = Priority.values()[which]
        dialog.dismiss()
    }

        companion object {
            private const val serialVersionUID: Long = 0
        }

    enum class Priority {
        VERBOSE, DEBUG, INFO, WARNING, ERROR, FATAL
    }
}
