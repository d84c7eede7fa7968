/*
 * Runs the ImageScaler command-line entry on a small solid red PNG and reads back the result.
 */
package com.daltalin.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageScalerTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun mainWritesTheImageScaledToTheGivenSize() {
        val input = folder.newFile("in.png")
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, input.outputStream())
        // The out folder is not created here, so main has to create it.
        val output = File(folder.root, "out/scaled.png")

        // Arguments are input path, output path, then width and height, as the asserted 16 by 2
        // size shows.
        ImageScaler.main(arrayOf(input.path, output.path, "16", "2"))

        val scaled = BitmapFactory.decodeFile(output.path)
        assertEquals(16, scaled.width)
        assertEquals(2, scaled.height)
        // The bottom-right pixel stays red.
        assertEquals(Color.RED, scaled.getPixel(15, 1))
    }
}
