/*
 * Helpers for files, streams and bitmaps. Text is read and written in one charset,
 * TextCharsets.charset. readString and writeString form a one-line exchange over a stream. The
 * node helpers give the file manager its start folder, its test for hidden entries and a removable
 * volume.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.daltalin.app.core.AppContext
import com.daltalin.filemanager.FileNode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream

object FileUtils {

    /**
     * Copies to the end of [input]; neither stream is closed.
     */
    fun copy(input: InputStream, output: OutputStream) {
        input.copyTo(output)
        // Flushing makes the copied bytes reach the output before this returns, though both
        // streams stay open.
        output.flush()
    }

    fun readText(file: File): String = file.readText(TextCharsets.charset)

    fun read(file: File): String = readText(file)

    /**
     * Replaces the file's content, making its folder first when missing.
     */
    fun writeText(text: CharSequence, file: File) {
        // parentFile is null for a bare relative name, and then no folder is made.
        file.parentFile?.mkdirs()
        file.writeText(text.toString(), TextCharsets.charset)
    }

    fun write(text: String, file: File) = writeText(text, file)

    /**
     * Reads one line, up to '\n' or the end of the stream, as a shell client writes it, e.g.
     * `echo "open $f" | nc 127.0.0.1 $ALIF_PORT`. A trailing '\r' is dropped.
     */
    fun readString(input: InputStream): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            // Reading byte by byte takes nothing after the newline from the stream, so later reads
            // start there.
            val b = input.read()
            if (b == -1 || b == '\n'.code) break
            bytes.write(b)
        }
        // Decoding the whole line at once keeps multi-byte characters whole; e.g. "open a\r\n"
        // gives "open a".
        return String(bytes.toByteArray(), TextCharsets.charset).removeSuffix("\r")
    }

    /**
     * Writes the text as one line, the answer to [readString].
     */
    fun writeString(text: String, output: OutputStream) {
        output.write((text + "\n").toByteArray(TextCharsets.charset))
        output.flush()
    }

    /**
     * A BitmapDrawable's own bitmap; any other drawable drawn at its intrinsic size (at least 1×1).
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Returns the drawable's own bitmap, not a copy.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // A drawable with no intrinsic size reports -1, which the coercion turns into 1.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The bounds fill the bitmap, so the drawable is drawn at full size.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Decodes an image kept in res/raw; null when it is no image.
     */
    fun loadRawBitmap(context: Context, resId: Int): Bitmap? =
        context.resources.openRawResource(resId).use { BitmapFactory.decodeStream(it) }

    /**
     * The folder the file manager starts in: the home folder.
     */
    fun defaultNode(): Node = FileNode(File(AppContext.userHome!!))

    /**
     * Hidden entries, whose name starts with '.'.
     */
    fun isHidden(node: Node): Boolean = node.name.startsWith(".")

    /**
     * The first readable volume in /storage besides the emulated internal one and "self", e.g.
     * /storage/1A2B-3C4D; null when no card is mounted.
     */
    fun findSdCard(): Node? {
        // listFiles is null when /storage can't be listed, and then this returns null. Otherwise
        // the first match follows listFiles order, which is unsorted.
        val volume = File("/storage").listFiles()?.firstOrNull {
            it.isDirectory && it.canRead() && it.name != "emulated" && it.name != "self"
        }
        return volume?.let { FileNode(it) }
    }
}
