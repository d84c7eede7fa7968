/*
 * Unpacks a zip stream entry by entry into a destination folder.
 */
package unnamed

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

object ZipUtils {

    /**
     * Writes every entry of the zip stream below [destDir], making the folders on the way and
     * replacing files that exist. The stream is left open for the caller to close.
     */
    fun extract(input: InputStream, destDir: File) {
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: break
            val file = File(destDir, entry.name)
            if (entry.isDirectory) {
                file.mkdirs()
            } else {
                file.parentFile?.mkdirs()
                // copyTo stops at the current entry's end, because ZipInputStream reports end of
                // stream there until nextEntry moves on.
                file.outputStream().use { zip.copyTo(it) }
            }
        }
    }
}
