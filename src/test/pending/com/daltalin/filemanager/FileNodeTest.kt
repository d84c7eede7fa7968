package com.daltalin.filemanager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class FileNodeTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun aFolderListsItsEntriesAndCreatesAndDeletesThem() {
        val node = FileNode(folder.root)
        assertFalse(node.hasChildren())
        val added = node.addFile("a.txt")!!
        assertNull(node.addFile("a.txt"))
        File(folder.newFolder("sub"), "b").writeText("b")
        assertEquals(listOf("a.txt", "sub"), node.children.map { it.name }.sorted())
        assertTrue(node.hasChild("sub") && node.hasChildren())
        assertEquals(node, added.parent)
        val sub = node.children.first { it.isDirectory }
        assertEquals(-1L, sub.size)
        assertTrue(sub.delete())
        assertFalse(File(folder.root, "sub").exists())
    }

    @Test
    fun aNodeSurvivesSerializationAsTheSameFile() {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(FileNode(folder.root)) }
        val node = ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).readObject()
        assertEquals(FileNode(folder.root), node)
    }
}
