/*
 * Robolectric tests of UriChecker. formatSize picks a binary unit up to TB with one decimal, and
 * isAccessible takes a file URI as its file's existence.
 */
package unnamed

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UriCheckerTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun formatSizeUsesBytesUpToATerabyteUnit() {
        // 1023 stays in bytes with no decimal. 1536 is 1.5 × 1024. 5 shl 30 is 5 GB.
        assertEquals("1023 B", UriChecker.formatSize(1023))
        assertEquals("1.5 KB", UriChecker.formatSize(1536))
        assertEquals("5.0 GB", UriChecker.formatSize(5L shl 30))
        // 2 shl 50 is 2048 × 2^40, so it stays in TB, the largest unit.
        assertEquals("2048.0 TB", UriChecker.formatSize(2L shl 50))
    }

    @Test
    fun isAccessibleFollowsTheScheme() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(UriChecker.isAccessible(Uri.fromFile(folder.newFile("a.txt")), context))
        assertFalse(UriChecker.isAccessible(Uri.fromFile(File(folder.root, "gone.txt")), context))
        // A non-file scheme gives true here.
        assertTrue(UriChecker.isAccessible(Uri.parse("https://example.org/"), context))
    }
}
