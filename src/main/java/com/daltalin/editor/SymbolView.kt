/*
 * Holds the symbols of each line and, whenever they change, rebuilds one image child for each icon
 * on each line. It measures itself as tall as the editor's text. It places each image centred on
 * its line, using the editor's layout, so line numbers here are layout lines.
 */
package com.daltalin.editor

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import java.util.TreeMap

/**
 * Symbols beside the lines of an editor's text (problems, breakpoints). Symbols of one icon on
 * one line share an image; a tap on it is passed to the OnSymbolClickListener.
 */
class SymbolView(context: Context, private val editor: EditText) : ViewGroup(context) {

    /** Equal to any other symbol with the same icon, colour and data. */
    data class Symbol(val icon: Int, val color: Int, val data: Any? = null)

    interface OnSymbolClickListener {
        fun onSymbolClick(image: SymbolImageView, line: Int)
    }

    inner class SymbolImageView(val line: Int, val icon: Int, val symbols: List<Symbol>) : ImageView(context)

    /**
     * Sorted by line, so the images are added top to bottom. A line's list may stay empty after
     * removals, and then it makes no image.
     */
    private val lines = TreeMap<Int, MutableList<Symbol>>()
    private var onSymbolClickListener: OnSymbolClickListener? = null

    fun setOnSymbolClickListener(listener: OnSymbolClickListener) {
        onSymbolClickListener = listener
    }

    /** Moves the symbol to [line]; without a line it is removed. */
    fun setSymbol(icon: Int, color: Int, data: Any?, line: Int = -1) {
        val symbol = Symbol(icon, color, data)
        // Data-class equality means that each line first loses one symbol with the same icon,
        // colour and data.
        for (symbols in lines.values) symbols.remove(symbol)
        if (line >= 0) lines.getOrPut(line) { ArrayList() } += symbol
        update()
    }

    fun hasSymbol(symbol: Symbol, line: Int): Boolean = lines[line]?.contains(symbol) == true

    fun addSymbol(symbol: Symbol, line: Int) {
        // Adds without checking, so the same symbol added twice is listed twice; removeSymbol
        // takes off one occurrence.
        lines.getOrPut(line) { ArrayList() } += symbol
        update()
    }

    fun removeSymbol(symbol: Symbol, line: Int) {
        lines[line]?.remove(symbol)
        update()
    }

    private fun update() {
        removeAllViews()
        for ((line, symbols) in lines) {
            // Symbols that share an icon share one image, tinted with the colour of the first of
            // them.
            for ((icon, group) in symbols.groupBy { it.icon }) {
                val image = SymbolImageView(line, icon, group)
                image.setImageResource(icon)
                image.setColorFilter(group[0].color)
                image.setOnClickListener { onSymbolClickListener?.onSymbolClick(image, line) }
                addView(image)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // As tall as the whole text, since the gutter scrolls with it.
        val textHeight = (editor.layout?.height ?: 0) + editor.totalPaddingTop + editor.totalPaddingBottom
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, maxOf(MeasureSpec.getSize(heightMeasureSpec), textHeight))
        val spec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        // Each image is measured as a square as wide as the column.
        for (i in 0 until childCount) getChildAt(i).measure(spec, spec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val layout = editor.layout ?: return
        for (i in 0 until childCount) {
            val image = getChildAt(i) as SymbolImageView
            // A line past the end of the text shows nothing.
            if (image.line >= layout.lineCount) continue
            val lineTop = layout.getLineTop(image.line)
            // Centres the image between the line's top and bottom. Example: for a line from 40 to
            // 80, a 24-pixel image and a top padding of 8, the image goes at 8 + 40 + 8 = 56.
            val top = editor.totalPaddingTop + lineTop + (layout.getLineBottom(image.line) - lineTop - image.measuredHeight) / 2
            image.layout(0, top, image.measuredWidth, top + image.measuredHeight)
        }
    }
}
