/*
 * Wraps a list popup anchored to an editor text view, fills it with the proposals of each call and
 * reports the clicked one to the listener.
 */
package com.daltalin.lang

import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import android.widget.PopupWindow
import android.widget.TextView

/**
 * The list of proposals, shown under the caret's line of a text field that keeps the keyboard.
 */
class AutoCompletionMenu(private val anchor: TextView, private val listener: OnAutoCompletionSelectedListener) {

    private val popup = ListPopupWindow(anchor.context).apply {
        anchorView = anchor
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        setOnItemClickListener { parent, _, position, _ ->
            listener.onAutoCompletionSelected(parent.getItemAtPosition(position) as Completion)
        }
    }

    fun show(completions: List<Completion>) {
        popup.setAdapter(ArrayAdapter(anchor.context, android.R.layout.simple_list_item_1, completions))
        val layout = anchor.layout
        if (layout != null) {
            val line = layout.getLineForOffset(anchor.selectionEnd)
            // The popup drops below the whole view by default, so the height is taken back and the
            // bottom of the caret line added, minus the scroll: padding 8, line bottom 120, scroll
            // 40 and height 600 give -512, which places the popup 88 px below the view's top.
            popup.verticalOffset = anchor.totalPaddingTop + layout.getLineBottom(line) - anchor.scrollY - anchor.height
        }
        popup.show()
    }

    fun dismiss() {
        popup.dismiss()
    }

    interface OnAutoCompletionSelectedListener {
        fun onAutoCompletionSelected(comp: Completion)
    }
}
