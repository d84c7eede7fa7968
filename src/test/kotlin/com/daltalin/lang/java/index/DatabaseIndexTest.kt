/*
 * Builds a Java symbol index from source folders and jars with indexFiles, writing through a
 * DatabaseIndex from open. It then reads the index through a second DatabaseIndex made from the
 * same file path. One test checks class, member, signature and library lookups. The other checks
 * that re-indexing follows edits and deletions while the reading instance stays open.
 */
package com.daltalin.lang.java.index

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.indexFiles

@RunWith(RobolectricTestRunner::class)
class DatabaseIndexTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Writes a source under p/src/com/example, creating the package folders, and returns the file.
     */
    private fun source(name: String, text: String) =
        File(folder.root, "p/src/com/example/$name").apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun classesTheirMembersAndLibraryClassesAreIndexed() {
        source("Shape.java", """
            package com.example;
            import java.util.List;
            public class Shape {
                public static final int SIDES = 4;
                public Shape(int size) {}
                public double area(int scale, List<String> labels) { return 0; }
                public static class Builder { void build() {} }
            }""".trimIndent())
        val libs = File(folder.root, "p/libs").apply { mkdirs() }
        // Only entry names are written, with no class bytes. findClass("Helper") must still give
        // org.lib.Helper, not the nested Helper$Inner.
        ZipOutputStream(File(libs, "lib.jar").outputStream()).use {
            it.putNextEntry(ZipEntry("org/lib/Helper.class"))
            it.putNextEntry(ZipEntry("org/lib/Helper\$Inner.class"))
        }
        val db = File(folder.root, "index/p.index")
        val database = DatabaseIndex.open(db)
        indexFiles(database, arrayOf(File(folder.root, "p/src"), libs))
        database.close()
        val index = DatabaseIndex(db.path)

        val shape = index.findClass("Shape")!!
        assertEquals("com.example.Shape", shape.fullName())
        // Members come back in code-point order, uppercase first. The constructor is listed under
        // the class's name, and the nested Builder is among them.
        assertEquals(listOf("Builder", "SIDES", "Shape", "area"), shape.members().map { it.name })
        // The constructor is not a JavaMethod, so area is the only one. Its detail reads
        // (parameter types) : return type, and List is qualified through the import while keeping
        // its type argument.
        val area = shape.members().filterIsInstance<JavaMethod>().single()
        assertEquals("(int, java.util.List<String>) : double", area.detail)
        assertEquals(listOf("build"), index.findClass("com.example.Shape.Builder")!!.members().map { it.name })
        assertEquals("org.lib.Helper", index.findClass("Helper")!!.fullName())
        assertEquals(listOf("Shape"), index.findClasses("Sh").map { it.name })
    }

    @Test
    fun changedFilesAreReadAgainAndRemovedOnesDropped() {
        val file = source("A.java", "package com.example; class A { int one; }")
        val db = File(folder.root, "a.index")
        val database = DatabaseIndex.open(db)
        val roots = arrayOf(File(folder.root, "p/src"))
        val index = DatabaseIndex(db.path)
        indexFiles(database, roots)

        // A file that doesn't parse keeps what was read from it before.
        file.writeText("package com.example; class A { int two; ")
        // Each edit also moves the modification time two seconds ahead, so the next run sees a
        // newer file even if the write lands in the same timestamp tick.
        file.setLastModified(file.lastModified() + 2000)
        indexFiles(database, roots)
        // The class body is left unclosed, so the member "one" from the earlier read remains.
        assertEquals(listOf("one"), index.findClass("A")!!.members().map { it.name })

        file.writeText("package com.example; class A { int two; }")
        file.setLastModified(file.lastModified() + 2000)
        indexFiles(database, roots)
        assertEquals(listOf("two"), index.findClass("A")!!.members().map { it.name })

        file.delete()
        indexFiles(database, roots)
        // The reader made before any run sees every later change, down to the class vanishing once
        // its file is deleted.
        assertNull(index.findClass("A"))
        database.close()
    }
}
