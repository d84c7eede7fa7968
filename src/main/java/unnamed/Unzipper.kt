/*
 * Extracts a zip file into a folder and closes the file stream afterwards.
 */
package unnamed

import java.io.File

object Unzipper {

    fun unzip(zip: File, destDir: File) = zip.inputStream().use { ZipUtils.extract(it, destDir) }
}
