/*
 * Decodes an image file, resizes it to exactly the given width and height without filtering, and
 * writes it as PNG, creating the output's folders first. Aspect ratio is not kept. main takes
 * input, output, width and height in that order.
 */
package com.daltalin.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object ImageScaler {

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.size == 0) {
            System.out.println("Scales an tile\nUsage:\nscaleimage [input] [output] [new width] [new height]")
            System.exit(0)
        } else if (args.size > 4) {
            System.err.println("Too many arguments")
            System.exit(1)
        }

        val input = File(args[0])
        val output = File(args[1])
        val width = args[2].toInt()
        val height = args[3].toInt()

        scale(input, output, width, height)
    }

    fun scale(input: File, output: File, width: Int, height: Int) {
        val outputDir = output.parentFile
        if (outputDir != null)
            outputDir.mkdirs()

        Bitmap
                .createScaledBitmap(BitmapFactory.decodeFile(input.path), width, height, false)
                .compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(output))
    }
}
