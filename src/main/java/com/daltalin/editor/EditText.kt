/*
 * An edit field that shades the full width of the line holding the caret, keeps the line-number
 * view scrolled with its text and passes selection changes to its EditorView. setEditorView has to
 * run before the first scroll, because onScrollChanged uses editorView without checking it.
 */
package com.daltalin.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Selection
import android.util.AttributeSet
import android.view.DragEvent
import androidx.appcompat.widget.AppCompatEditText
import com.daltalin.app.ui.Tab

class EditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {

    private lateinit var editorView: EditorView
    private val paint = Paint()

    init {
        // ARGB colour: mostly transparent black, so the band tints the caret line without hiding
        // its text.
        paint.color = 0x18000000
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // The autofill property only exists from API 26, so older devices skip this.
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
    }

    fun setEditorView(editorView: EditorView) {
        this.editorView = editorView
    }

    public override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)

        val layout = layout ?: return
        val editable = text
        val selStart = Selection.getSelectionStart(editable)
        val selEnd = Selection.getSelectionEnd(editable)

        // -1 means the text has no selection; a range selection also draws no band.
        if (selStart == -1) return
        if (selStart != selEnd) return


        val line = layout.getLineForOffset(selStart)

        val padTop = paddingTop
        // getLineTop and getLineBottom give the band's height.
        val top = layout.getLineTop(line)
        val bottom = layout.getLineBottom(line)

        // Layout coordinates exclude padding, so the left and top padding are added to the edges.
        canvas.drawRect(
            paddingLeft.toFloat(),
            padTop.toFloat() + top,
            paddingLeft.toFloat() + layout.width,
            padTop.toFloat() + bottom,
            paint
        )
    }

    /**
     * Reporting no autofill type keeps the framework from treating the field as fillable.
     */
    override fun getAutofillType(): Int {
        return AUTOFILL_TYPE_NONE
    }

    override fun onScrollChanged(horiz: Int, vert: Int, oldHoriz: Int, oldVert: Int) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert)
        // The line numbers follow the same vertical offset, so each number stays beside its line.
        editorView.lineNumbers.scrollTo(0, vert)
        editorView.highlighter.refresh()
    }

    public override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)

        // This can run before setEditorView, for example while the superclass sets up its text.
        if (!this::editorView.isInitialized) return

        editorView.updateSelection(selStart, selEnd)
    }

    override fun onDragEvent(event: DragEvent): Boolean {
        // Drags whose local state is a Tab are refused, so dragging a tab cannot drop anything
        // into the text.
        if (event.localState is Tab)
            return false

        return super.onDragEvent(event)
    }

}
