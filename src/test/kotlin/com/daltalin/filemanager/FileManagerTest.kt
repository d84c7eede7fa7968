/*
 * Checks two FileManager operations on real files in a JUnit temporary folder. findNodes must
 * throw InterruptedException when its thread is already interrupted. move must replace an existing
 * empty destination folder with the source's contents and remove the source.
 */
package com.daltalin.filemanager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @get:Rule val folder = TemporaryFolder()

    /** Showing another folder interrupts a running search, which must then stop. */
    @Test(expected = InterruptedException::class)
    fun findNodesStopsOnceTheThreadIsInterrupted() {
        File(folder.root, "a.txt").writeText("")
        // The interrupt flag is set before findNodes starts, so the expected exception is the only
        // way this method can pass. Finishing the walk over a.txt normally fails it.
        Thread.currentThread().interrupt()
        FileManager.findNodes("a", FileNode(folder.root), object : FileManager.OnNodeFoundListener {
            override fun onNodeFound(node: PathNode) {}
        })
    }

    /** WindowManager moves its freshly written windows onto the folder it has just made. */
    @Test
    fun moveTakesThePlaceOfAnEmptyFolder() {
        File(folder.newFolder("wm"), "0").writeText("window")
        val dest = folder.newFolder("saved")
        FileManager.move(File(folder.root, "wm"), dest)
        assertFalse(File(folder.root, "wm").exists())
        assertEquals("window", File(dest, "0").readText())
    }
}
