/*
 * Looks for name in file and then each ancestor directory, returning the nearest existing match or
 * null.
 */
package unnamed

import java.io.File

object FileLocator {

fun findUpward(name: String, file: File): File? {
    var parent: File? = file
    while(parent!=null) {
        val childFile = File(parent, name)
        if(childFile.exists()) {
            return childFile
        }
        parent = parent.parentFile
    }
    return null
}
}
