package com.daltalin.filemanager

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @get:Rule val folder = TemporaryFolder()

    private fun file(path: String, text: String = "") =
            File(folder.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun find(regex: String): Set<String> {
        val found = HashSet<String>()
        FileManager.findNodes(regex, FileNode(folder.root), object : FileManager.OnNodeFoundListener {
            override fun onNodeFound(node: PathNode) {
                found.add(node.file.relativeTo(folder.root).path)
            }
        })
        return found
    }

    @Test
    fun findNodesReportsTheMatchesBelowTheFolderAndHiddenOnesOnlyWhenShown() {
        file("a.txt"); file("sub/b.txt"); file("sub/c.md"); file(".hidden/d.txt")
        assertEquals(setOf("a.txt", "sub/b.txt"), find("\\.txt$"))
        FileManager.setShowHidden(true)
        try {
            assertEquals(setOf("a.txt", "sub/b.txt", ".hidden/d.txt"), find("\\.txt$"))
        } finally {
            FileManager.setShowHidden(false)
        }
    }

    @Test(expected = InterruptedException::class)
    fun findNodesStopsOnceTheThreadIsInterrupted() {
        file("a.txt")
        Thread.currentThread().interrupt()
        find("a")
    }

    @Test
    fun uniqueFileNumbersTheNameBeforeItsExtension() {
        val taken = file("a.txt")
        file("a (1).txt")
        assertEquals(File(folder.root, "a (2).txt"), FileManager.uniqueFile(taken))
        assertEquals(File(folder.root, "sub (1)"), FileManager.uniqueFile(folder.newFolder("sub")))
        assertEquals(File(folder.root, "free.txt"), FileManager.uniqueFile(File(folder.root, "free.txt")))
    }

    @Test
    fun moveTakesThePlaceOfAnEmptyFolder() {
        file("wm/0", "window")
        val dest = folder.newFolder("saved")
        FileManager.move(File(folder.root, "wm"), dest)
        assertFalse(File(folder.root, "wm").exists())
        assertEquals("window", File(dest, "0").readText())
    }

    @Test
    fun sizeOfAddsUpTheFilesBelowAFolder() {
        file("a", "12345"); file("sub/b", "123")
        assertEquals(8L, FileManager.sizeOf(folder.root))
    }

    @Test
    fun theExtensionIsWhatFollowsTheLastDot() {
        assertEquals("gz", FileManager.extensionOf("a.tar.gz"))
        assertEquals("", FileManager.getExtension("foo"))
        assertEquals("css", FileManager.getExtension(Uri.fromFile(File("/x/style.css"))))
        assertTrue(FileManager.extensionOf(File("Makefile")).isEmpty())
    }
}
