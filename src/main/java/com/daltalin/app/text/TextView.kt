package com.daltalin.app.text

import android.content.Context
import android.widget.FrameLayout
import com.daltalin.text.RenderView as TextContentView

/**
 * A frame holding one TextContentView, added once at construction.
 */
class TextView(context: Context) : FrameLayout(context) {
    private val contentView = TextContentView(context)

    init {
        this.addView(this.contentView)
    }
}
