/*
 * Thin file helpers over Kotlin's File extensions.
 */
package unnamed

import java.io.File

object FileHelper {

    /**
     * The name without its last extension: "12.res" gives "12".
     */
    fun baseName(file: File): String = file.nameWithoutExtension

    /**
     * Loads the whole file into memory.
     */
    fun readBytes(file: File): ByteArray = file.readBytes()
}
