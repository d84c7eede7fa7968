/*
 * Concrete action bar that inflates its layout into itself and binds the toolbar, three buttons
 * and a progress bar. Both constructors bind identically. The toolbar is set only here, after the
 * base initializer has run, which is why the base class styles it in a posted task.
 */
package com.daltalin.ui

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.qamar.terminal.R

class ActionBar : AbstractActionBar {

    override val toolbar: Toolbar

    val menuButton: View

    val backButton: View

    val doneButton: View

    private val progressBar: ProgressBar

    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as root attaches the layout's views directly to this FrameLayout.
        inflater.inflate(R.layout.actionbar, this)

        toolbar = findViewById(R.id.toolbar)
        menuButton = findViewById(R.id.button_menu)
        backButton = findViewById(R.id.button_back)
        doneButton = findViewById(R.id.button_done)

        progressBar = findViewById<ProgressBar>(R.id.progress_bar).apply bar@{
            // Mutating first keeps the tint on this bar's copy of the spinner drawable.
            indeterminateDrawable.apply {
                mutate()
                setColorFilter(this@bar.context.resources.getColor(R.color.actionColor), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.actionbar, this)

        toolbar = findViewById(R.id.toolbar)
        menuButton = findViewById(R.id.button_menu)
        backButton = findViewById(R.id.button_back)
        doneButton = findViewById(R.id.button_done)

        progressBar = findViewById<ProgressBar>(R.id.progress_bar).apply bar@{
            indeterminateDrawable.apply {
                mutate()
                setColorFilter(this@bar.context.resources.getColor(R.color.actionColor), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    fun setProgressVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
        // progress toggles.
        progressBar.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
