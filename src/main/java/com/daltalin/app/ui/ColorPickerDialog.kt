/*
 * Shows a dialog with four seek bars, one for each alpha, red, green and blue channel in 0–255,
 * and reports the composed ARGB int to an OnColorPickedListener when Ok is pressed. The dialog
 * itself listens to every seek bar. Each progress change stores that channel in a field, updates
 * its number label and repaints the preview view from all four fields. setColor seeds the fields
 * and bars from an existing color, and the listener must be set before Ok is pressed.
 */
package com.daltalin.app.ui

import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.daltalin.app.core.AppContext
import com.qamar.terminal.R

class ColorPickerDialog : Dialog, SeekBar.OnSeekBarChangeListener {

    private val alphaController: SeekBar
    private val alphaValue: TextView
    private val redController: SeekBar
    private val redValue: TextView
    private val greenController: SeekBar
    private val greenValue: TextView
    private val blueController: SeekBar
    private val blueValue: TextView
    private val colorPreviewer: View
    /**
     * Channels start at 255, so a dialog that has not been seeded begins at opaque white.
     */
    private var alpha = 255
    private var red = 255
    private var green = 255
    private var blue = 255

    var onColorPickedListener: OnColorPickedListener? = null

    constructor(appContext: AppContext) : super(appContext) {
        this.title = "Pick a color..."
        this.setContent(R.layout.colorpickerdialog)

        this.alphaController = this.findViewById(R.id.alpha_controller)
        this.alphaController.max = 255
        this.alphaController.setOnSeekBarChangeListener(this)
        this.alphaValue = this.findViewById(R.id.alpha_value)

        this.redController = this.findViewById(R.id.red_controller)
        this.redController.max = 255
        this.redController.setOnSeekBarChangeListener(this)
        this.redValue = this.findViewById(R.id.red_value)

        this.greenController = this.findViewById(R.id.green_controller)
        this.greenController.max = 255
        this.greenController.setOnSeekBarChangeListener(this)
        this.greenValue = this.findViewById(R.id.green_value)

        this.blueController = this.findViewById(R.id.blue_controller)
        this.blueController.max = 255
        this.blueController.setOnSeekBarChangeListener(this)
        this.blueValue = this.findViewById(R.id.blue_value)

        this.colorPreviewer = this.findViewById(R.id.color_previewer)

        // Progress is assigned only after every view is found, because the change callback it
        // fires writes to the labels and colorPreviewer. The bars start at 0, so 255 counts as a
        // change and the labels get filled.
        this.alphaController.progress = this.alpha
        this.redController.progress = this.red
        this.greenController.progress = this.green
        this.blueController.progress = this.blue

        this.setPositiveButtonText("Ok")
    }

    constructor(appContext: AppContext, color: Int) : this(appContext) {
        this.setColor(color)
    }

    /**
     * Fields are written before the bars so that the preview, which each callback rebuilds from
     * all four fields, shows the final color at once; a bar already at its value fires no
     * callback. Example: 0x80FF0000 gives alpha 128, red 255, green 0 and blue 0.
     */
    fun setColor(color: Int) {
        this.alpha = Color.alpha(color)
        this.red = Color.red(color)
        this.green = Color.green(color)
        this.blue = Color.blue(color)

        this.alphaController.progress = this.alpha
        this.redController.progress = this.red
        this.greenController.progress = this.green
        this.blueController.progress = this.blue
    }

    /**
     * Each channel label is tinted with its own channel at full opacity, e.g. red 200 paints the
     * red label argb(255, 200, 0, 0). The preview repaint runs for every bar.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (seekBar === this.alphaController) {
            this.alpha = progress
            this.alphaValue.text = Integer.toString(this.alpha)
        } else if (seekBar === this.redController) {
            this.red = progress
            this.redController.setBackgroundColor(this.red)
            this.redValue.text = Integer.toString(this.red)
            this.redValue.setTextColor(Color.argb(255, this.red, 0, 0))
        } else if (seekBar === this.greenController) {
            this.green = progress
            this.greenValue.text = Integer.toString(this.green)
            this.greenValue.setTextColor(Color.argb(255, 0, this.green, 0))
        } else if (seekBar === this.blueController) {
            this.blue = progress
            this.blueValue.text = Integer.toString(this.blue)
            this.blueValue.setTextColor(Color.argb(255, 0, 0, this.blue))
        }
        this.colorPreviewer.setBackgroundColor(Color.argb(this.alpha, this.red, this.green, this.blue))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Throws IllegalStateException when no listener is set; the dialog closes only after
     * onColorPicked returns.
     */
    public override fun onPositiveButtonClicked() {
        val listener = this.onColorPickedListener ?: throw IllegalStateException("OnColorPickedListener has not been set on this OnColorPickedDialog.")

        listener.onColorPicked(Color.argb(this.alpha, this.red, this.green, this.blue))

        this.close()
    }

    interface OnColorPickedListener {
        fun onColorPicked(color: Int)
    }

    companion object {
        private val serialVersionUID = 0L
    }
}
