/*
 * A bar for editing a LogcatWindow's tag filter; it starts out showing the window's current tag.
 */
package com.daltalin.logcat

import android.content.Context
import android.text.Selection
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import com.qamar.terminal.R

class EnterTagBar(context: Context, window: LogcatWindow) : FrameLayout(context) {

        init {

            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL
            )

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            inflater.inflate(R.layout.entertagbar, this)

            val tagField = findViewById<EditText>(R.id.tag)
            tagField.setText(window.tag)

            val done = findViewById<ImageButton>(R.id.done_button)
            // Assigning window.tag restarts the log stream with the new filter before the bar is
            // hidden.
            done.setOnClickListener {

                val newTag = tagField.text.toString()
                window.tag = newTag
                window.hideBottom()
            }

            val cancel = findViewById<ImageButton>(R.id.cancel_button)
            // Cancel discards the typed text by resetting the field to the committed tag and
            // moving the cursor to its end, so the bar shows the active filter the next time it
            // opens.
            cancel.setOnClickListener {
                window.hideBottom()
                val original = window.tag
                tagField.setText(original)
                Selection.setSelection(tagField.text, original.length)
            }
        }
 }
