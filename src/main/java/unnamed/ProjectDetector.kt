/*
 * Tells whether a folder is an Android project by whether hasFileNamed finds a file called
 * AndroidManifest.xml under it.
 */
package unnamed

import java.io.File

object ProjectDetector {
    fun isAndroid(root: File): Boolean = hasFileNamed("AndroidManifest.xml", root)
}
