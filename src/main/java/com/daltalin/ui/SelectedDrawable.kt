package com.daltalin.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

/**
 * Every instance shares the one static indicator drawable.
 */
private class SelectedDrawable // Add the layers to this drawable
    : LayerDrawable(arrayOf<Drawable>(selectionIndicator)) {
        companion object {
            private val selectionIndicator: ShapeDrawable
            init {
                // Create a new shape as indicator
                selectionIndicator = ShapeDrawable(OvalShape())
                // ARGB value: white with alpha 0x44 out of 0xFF, so the indicator is translucent.
                selectionIndicator.paint.color = 0x44FFFFFF
            }
        }
    }
