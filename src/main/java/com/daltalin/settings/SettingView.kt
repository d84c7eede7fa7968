/*
 * Renders one settings entry as a list row and edits its value in place. Assigning the setting
 * property fills the row: the name goes in the primary label and the value in the secondary label,
 * and some types also get a checkbox, colour swatch or group arrow in the content frame. A tap on
 * the row picks an editor from the setting's options and type: a single-choice list, a file
 * picker, a colour picker or a free-text dialog. Each editor's callback is implemented on this
 * class, writes the new value back through setValue and refreshes the secondary label.
 */
package com.daltalin.settings

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.InputType
import android.text.Selection
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.daltalin.app.core.AppContext
import com.daltalin.app.ui.Dialog
import com.daltalin.filemanager.FileDialog
import com.daltalin.app.ui.ColorPickerDialog
import com.qamar.terminal.R
import java.io.File

class SettingView(private val context: AppContext, setting: SettingObject) : FrameLayout(context),
    DialogInterface.OnClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    FileDialog.OnFileSelectedListener, ColorPickerDialog.OnColorPickedListener {

    private val primaryLabel: TextView
    private val secondaryLabel: TextView
    private val settingContent: FrameLayout

    private var dialog: AlertDialog? = null
    /**
     * Created only for BOOLEAN settings whose value is non-null; onClick and the checked listener
     * rely on it for those rows.
     */
    private var checkBox: CheckBox? = null
    /**
     * Cached copy of the setting's type, refreshed by the setter and used to choose both the row
     * content and the editor.
     */
    private var settingType: SettingType? = null

    var setting: SettingObject = setting
        set(value) {
            field = value
            settingType = value.getType()
            primaryLabel.text = value.getName()

            // Groups get an arrow hinting that they open further settings
            if (value.isGroup()) {
                val arrow = ImageView(context)
                arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_48dp)
                arrow.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
                settingContent.addView(arrow)
            }
            // A null value leaves the row with no value text and no checkbox or swatch.
            value.getValue()?.let {
                when (settingType) {

                    SettingType.BOOLEAN -> {
                        checkBox = CheckBox(context)
                        // The value must already be a Boolean here, or the cast throws.
                        checkBox!!.isChecked = it as Boolean
                        checkBox!!.setOnCheckedChangeListener(this)

                        settingContent.addView(checkBox)
                    }
                    SettingType.COLOR -> {
                        val color = it as Int
                        // Hex text for the colour, for example 0xFF336699 shows as FF336699, while
                        // 0x0000FF shows as FF because toHexString drops leading zeros.
                        secondaryLabel.text = Integer.toHexString(color).toUpperCase()
                        val colorDisplay = View(context)
                        colorDisplay.setBackgroundColor(color)
                        settingContent.addView(colorDisplay)
                    }
                    else -> secondaryLabel.text = it.toString()
                }
            }
        }

    init {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.setting, this)

        primaryLabel = findViewById(R.id.primary_label)
        secondaryLabel = findViewById(R.id.secondary_label)
        settingContent = findViewById(R.id.setting_content)

        // The row handles its own taps, but SettingsView replaces this listener on rows that have
        // children.
        setOnClickListener(this)
        // Reassigning the constructor argument runs the setter, which needs the three views found
        // above to already be set.
        this.setting = setting
    }

    override fun onClick(v: View) {
        // A tap anywhere on a boolean row flips the checkbox, and its listener then stores the new
        // value.
        if (setting.getType() === SettingType.BOOLEAN) {
            checkBox!!.toggle()
            return
        }
        // Rows with children open no editor here, because moving into them is handled by the list.
        if (setting.getChildren().size > 0) {
            return
        }

        val values = setting.getOptions()
        if (values != null) {
            val size = values.size
            val items = arrayOfNulls<String>(size)
            // Falls back to the first option when none equals the current value, for example
            // options [A, B, C] with value B select index 1, and value D selects index 0.
            var activeIndex = 0

            for (i in items.indices) {
                items[i] = values[i].toString()
                if (values[i] == setting.getValue()) {
                    activeIndex = i
                }
            }

            val builder = AlertDialog.Builder(context)
            builder.setTitle(setting.getName())
            builder.setSingleChoiceItems(items, activeIndex, this)
            dialog = builder.create()
            dialog!!.show()
        } else {
            // With no fixed option list, file and colour settings open their own pickers and
            // return, and every other type falls through to the text dialog below.
            when (settingType) {

                SettingType.FILE -> {
                    val fileDialog = FileDialog(context)
                    fileDialog.setMode(FileDialog.SELECT_FILE_MODE)
                    fileDialog.setOnFileSelectedListener(this)
                    fileDialog.open()
                    return
                }

                SettingType.COLOR -> {
                    // Expects a COLOR setting to hold an Int value.
                    val colorDialog = ColorPickerDialog(context, setting.getValue() as Int)
                    colorDialog.onColorPickedListener = this
                    colorDialog.open()
                    return
                }

                else -> {

                }

            }

            val editText = EditText(context)
            if (setting.getValue() != null) {
                editText.setText(setting.getValue()!!.toString())
            }
            when (settingType) {
                // INTEGER accepts signed whole numbers and FLOAT or DOUBLE accept decimals, while
                // other types take any text.
                SettingType.INTEGER -> editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                SettingType.FLOAT, SettingType.DOUBLE -> editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                else -> {}
            }
            val text = editText.text
            // Selecting the whole current text lets the first keystroke replace it.
            Selection.setSelection(text, 0, text.length)

            val dialog: Dialog = object : Dialog(context) {
                override fun onPositiveButtonClicked() {
                    val value = editText.text.toString()
                    // The typed text is stored as a String whatever the setting's type.
                    setting.setValue(value)
                    secondaryLabel.text = editText.text
                    close()
                }
            }

            dialog.title = "New value"
            dialog.setContent(editText)
            dialog.setPositiveButtonText("Ok")
            dialog.open()

            editText.requestFocus()
            // Posting defers the keyboard request until the dialog has been shown and the field
            // holds focus.
            editText.post {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
            }

        }
    }

    /**
     * Called by the single-choice list, where which indexes the same options array used to build
     * it, and the chosen option is stored in its string form.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        val values = setting.getOptions()
        val value = values!![which].toString()
        setting.setValue(value)
        secondaryLabel.text = value
        dialog.dismiss()
    }

    override fun onFileSelected(file: File): Boolean {
        // Stores the chosen file's path as text.
        setting.setValue(file.path)
        secondaryLabel.text = file.path
        return true
    }

    override fun onColorPicked(color: Int) {
        setting.setValue(color)
        secondaryLabel.text = Integer.toHexString(color).toUpperCase()
        // Expects the colour swatch to be the first child of the content frame, as the setter adds
        // it.
        settingContent.getChildAt(0).setBackgroundColor(color)
    }

    /**
     * Reached both from a direct tap on the checkbox and from toggle() in onClick.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        setting.setValue(isChecked)
    }
}
