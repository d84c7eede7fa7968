/*
 * Checks that ZipUtils.extract writes a zip stream into a folder, making directories and replacing
 * existing files.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipUtilsTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun extractMakesFoldersAndReplacesFiles() {
        // The zip is built in memory with a directory entry and a file entry.
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("etc/empty/"))
            // No entry for bin/: the file's folder is made on the way.
            zip.putNextEntry(ZipEntry("bin/tool"))
            zip.write("new".toByteArray())
        }
        val dest = folder.root
        File(dest, "bin").mkdir()
        // The old content is longer than "new". Reading back exactly "new" shows the file is
        // replaced, not overwritten in place with the old tail left.
        File(dest, "bin/tool").writeText("old old old")

        ZipUtils.extract(ByteArrayInputStream(bytes.toByteArray()), dest)

        assertTrue(File(dest, "etc/empty").isDirectory)
        assertEquals("new", File(dest, "bin/tool").readText())
    }
}
