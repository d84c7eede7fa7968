package com.daltalin.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import com.qamar.terminal.R
import unnamed.dpToPx

/**
 * An [ImageButton] with padding, the action color and a selectable
 * background for use in action bars.
 */
open class ActionView : ImageButton {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Runs after the superclass constructor for both constructors.
     */
    init {
        // The base class creates the ImageButton and we add the sizing and colorization here
        val iconPadding = dpToPx(context, 12).toInt()
        setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        setColorFilter(getContext().resources.getColor(R.color.actionColor))
        setBackgroundResource(R.drawable.selectable_item_background)
    }
}
