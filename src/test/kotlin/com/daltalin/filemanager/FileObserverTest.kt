package com.daltalin.filemanager

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileObserverTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun aFileCreatedInTheFolderIsReportedOnTheMainThreadAsAModification() {
        val modified = ArrayList<String>()
        val observer = object : FileObserver(folder.root) {
            override fun onModify(file: File) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper())
                modified.add(file.path)
            }
        }
        observer.startWatching()
        val file = File(folder.root, "new.txt")
        file.writeText("x")
        val end = System.currentTimeMillis() + 10000
        while (modified.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        observer.stopWatching()
        assertEquals(file.path, modified.firstOrNull())
    }
}
