package com.daltalin.app.text

import android.content.Context
import android.widget.FrameLayout
import com.daltalin.text.RenderView

/**
 * A frame holding one RenderView, added once at construction.
 */
class TextView(context: Context) : FrameLayout(context) {
    private val contentView = RenderView(context)

    init {
        this.addView(this.contentView)
    }
}
