package com.daltalin.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ProgressBar
import com.qamar.terminal.R

/**
 * A toolbar that uses the primary theme color and the app's popup theme
 * and can show a progress bar.
 */
open class Toolbar : androidx.appcompat.widget.Toolbar {
    private val progressBar: ProgressBar
    private var progressBarShown = false

    constructor(context: Context) : super(context) {
        val outValue = TypedValue()
        // resolveRefs is true, so resourceId names the final color resource.
        getContext().theme.resolveAttribute(R.attr.colorPrimary, outValue, true)
        setBackgroundResource(outValue.resourceId)
        popupTheme = R.style.AppTheme_PopupOverlay
        // Created up front but only attached to the toolbar when it is enabled.
        progressBar = ProgressBar(getContext())
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val outValue = TypedValue()
        getContext().theme.resolveAttribute(R.attr.colorPrimary, outValue, true)
        setBackgroundResource(outValue.resourceId)
        popupTheme = R.style.AppTheme_PopupOverlay
        progressBar = ProgressBar(getContext())
    }

    // Show a progressbar in the toolbar
    fun setProgressBarEnabled(enabled: Boolean) {
        progressBarShown = enabled
        if (progressBarShown) {
            // Don't add the progress bar twice
            if (progressBar.parent == null) {
                addView(progressBar)
            }
        } else {
            // Removing a view that was never added changes nothing.
            removeView(progressBar)
        }
    }
}
