/*
 * Shows a PathNode as a row with an icon, a label and a size text, inflated from the fileview
 * layout. Setting node chooses the icon. A directory gets a yellow-tinted folder. A file gets a
 * bundled raw bitmap picked by its extension, and for svg, apk, jpg and png Glide also loads the
 * node itself over that bitmap. The size is shown when it is known. The label setter can turn the
 * row into a ".." parent entry that has a folder icon and no size. Each branch first clears any
 * pending Glide load on iconView, so an earlier request cannot overwrite the new icon.
 */
package com.daltalin.filemanager

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.daltalin.app.core.AppContext
import com.daltalin.tree.NodeView
import com.bumptech.glide.Glide
import com.qamar.terminal.R
import unnamed.FileUtils
import unnamed.Node
import unnamed.UriChecker

class FileView(val appContext: AppContext) : NodeView(appContext) {
    private val iconView: ImageView
    private val labelView: TextView
    private val sizeView: TextView

    /**
     * The getter reads the text back from the view rather than from a stored field.
     */
    var label: String
        get() = labelView.getText().toString()
        set(label) {
            labelView.setText(label)
            // Only ".." changes the icon, and any other label changes just the text, leaving the
            // icon and size as the node setter last set them.
            if (label == "..") {
                sizeView.visibility = View.INVISIBLE
                Glide.with(this).clear(iconView)
                iconView.setImageResource(R.drawable.ic_folder_black_48dp)
                iconView.setColorFilter(0xffffdd00.toInt())
            }
        }

    init {

        // Attaches the layout to this view, so it must run before the findViewById lookups below.
        inflate(appContext, R.layout.fileview, this)

        this.iconView = findViewById(R.id.file_icon)
        this.labelView = findViewById(R.id.file_label)
        this.sizeView = findViewById(R.id.file_size)
    }

    /**
     * The init block runs first, so the child views exist before the node setter uses them.
     */
    constructor(appContext: AppContext, node: PathNode) : this(appContext) {
        this.node = node
    }

    override var node: Node
        get() = super.node
        set(node) {
            // A node that is not a PathNode throws ClassCastException here.
            val pathNode = node as PathNode
            super.node = pathNode

            // Writes to labelView directly, so the ".." handling in the label setter does not
            // apply here.
            labelView.setText(node.name)

            if (pathNode.isDirectory) {
                Glide.with(this).clear(iconView)
                iconView.setImageResource(R.drawable.ic_folder_black_48dp)
                iconView.setColorFilter(0xffffdd00.toInt())
                // INVISIBLE keeps the size text's space in the layout, while GONE further down
                // removes it.
                sizeView.visibility = View.INVISIBLE
            } else {
                Glide.with(this).clear(iconView)
                // A fully transparent color filter removes the yellow tint that a directory row
                // may have left.
                iconView.setColorFilter(0x00000000)

                val ext = pathNode.fileExtension
                when (ext) {
                    "7z", "gz", "xz", "jar", "tar", "tgz" -> iconView.setImageBitmap(FileUtils.loadRawBitmap(appContext, R.raw.ic_file_archive))
                    "svg", "apk" -> {
                        // The raw bitmap stays as a placeholder until Glide finishes loading the
                        // node and replaces it.
                        iconView.setImageBitmap(FileUtils.loadRawBitmap(appContext, R.raw.ic_file_svg))
                        Glide.with(this)
                                .load(node)
                                .into(iconView)
                    }
                    "jpg" -> {
                        iconView.setImageBitmap(FileUtils.loadRawBitmap(appContext, R.raw.ic_file_jpg))
                        Glide.with(this)
                                .load(node)
                                .into(iconView)
                    }
                    "png" -> {
                        iconView.setImageBitmap(FileUtils.loadRawBitmap(appContext, R.raw.ic_file_png))
                        Glide.with(this)
                                .load(node)
                                .into(iconView)
                    }
                    else -> {
                        // Look up an extension-specific icon by field name, falling back to the generic one
                        var resId = R.raw.ic_file
                        try {
                            // R.raw fields are static, so get takes null; for example, the
                            // extension "pdf" looks for ic_file_pdf, and if that field is missing
                            // NoSuchFieldException keeps the generic icon.
                            resId = R.raw::class.java.getField("ic_file_$ext").get(null) as Int
                        } catch (e: NoSuchFieldException) {
                        }

                        iconView.setImageBitmap(FileUtils.loadRawBitmap(appContext, resId))
                    }
                }

                val size = pathNode.size
                // A size of -1 hides the size text entirely instead of formatting it.
                if (size != -1L) {
                    sizeView.visibility = View.VISIBLE
                    sizeView.setText(UriChecker.formatSize(size))
                } else
                    sizeView.visibility = View.GONE
            }
        }
}
