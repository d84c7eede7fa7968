/*
 * Helpers for Android URIs: sizes as short text, a content URI's display name, whether a stored
 * URI still opens, and a local File for any URI. The toFile extension names its cache copy through
 * getDisplayName, and canRestore simply defers to isAccessible.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object UriChecker {

    private val sizeUnits = arrayOf("KB", "MB", "GB", "TB")

    /**
     * Clamps a text position to 0..length.
     */
    fun coerceIndex(index: Int, length: Int): Int = index.coerceIn(0, length)

    /**
     * Bytes below 1024 as "812 B", larger sizes in 1024 steps with one decimal: "1.5 KB", "3.0 GB".
     */
    fun formatSize(size: Long): String {
        if (size < 1024) return "$size B"
        // Example: 1 572 864 bytes gives 1536.0 here, then the loop divides once to 1.5 with unit
        // 1, so the result is "1.5 MB".
        var value = size / 1024.0
        var unit = 0
        // The unit stops at TB, so larger sizes only grow the number, as in "2048.0 TB".
        while (value >= 1024 && unit < sizeUnits.size - 1) {
            value /= 1024
            unit++
        }
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %s", value, sizeUnits[unit])
    }

    /**
     * A content URI's DISPLAY_NAME column; otherwise, or when the provider has none, the last path
     * segment.
     */
    fun getDisplayName(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                // Returning from inside use still closes the cursor; a missing row or a null name
                // falls through to the path segment.
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
        }
        return uri.lastPathSegment ?: uri.toString()
    }

    fun fromFile(file: File): Uri = Uri.fromFile(file)

    /**
     * A file URI is accessible while the file can be read, a content URI while its provider opens
     * it; other URIs (web pages) are fetched anew and count as accessible.
     */
    fun isAccessible(uri: Uri, context: Context): Boolean = when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> File(uri.path ?: "").canRead()
        ContentResolver.SCHEME_CONTENT -> try {
            // The stream is opened only as a probe and closed at once; a null stream or any thrown
            // exception counts as not accessible.
            context.contentResolver.openInputStream(uri)?.use { true } ?: false
        } catch (e: Exception) {
            false
        }
        else -> true
    }

    fun canRestore(uri: Uri, context: Context): Boolean = isAccessible(uri, context)
}

/**
 * A file URI gives its file. Any other URI is copied, under its display name, into the cache folder
 * and that copy is given.
 */
fun Uri.toFile(context: Context): File {
    if (scheme == ContentResolver.SCHEME_FILE) return File(path!!)
    // Two URIs with the same display name share one cache file, and each copy overwrites whatever
    // is already there.
    val file = File(context.cacheDir, UriChecker.getDisplayName(context, this))
    context.contentResolver.openInputStream(this)!!.use { input ->
        file.outputStream().use { input.copyTo(it) }
    }
    return file
}
