/*
 * Parses a small Java source with LegacyJavaParser and has JavaParser build its model from the
 * result and the text. It checks which class is the root, the members in source order, the
 * parameter types, and the character offsets of members.
 */
package com.daltalin.lang.java.legacy.index

import com.daltalin.lang.java.index.JavaMethod
import org.junit.Assert.assertEquals
import org.junit.Test
import unnamed.JavaField
import unnamed.LegacyJavaParser

class JavaParserTest {
    @Test
    fun rootClassMembersAndTheirOffsets() {
        val source = "import android.os.Bundle;\nclass Helper { int x; }\npublic class Main {\n" +
            "\tint count, total;\n\tMain() {}\n\tvoid onCreate(Bundle state, String... args) {}\n\tenum Mode { ON }\n}\n"
        val result = JavaParser().parse(LegacyJavaParser.parse(source.byteInputStream()), source)

        // The public class Main is the root even though Helper comes first.
        val root = result.rootClass()!!
        assertEquals("Main", root.name)
        assertEquals(listOf("count", "total", "Main", "onCreate", "Mode"), root.members().map { it.name })
        val onCreate = root.members().filterIsInstance<JavaMethod>().single()
        assertEquals(listOf("android.os.Bundle", "String..."), onCreate.parameters().map { it.type()!!.qualifiedName() })
        assertEquals(source.indexOf("onCreate"), result.offsetOf(onCreate))
        // In "int count, total;" each variable is its own member with its own offset, so total
        // points at its own name.
        assertEquals(source.indexOf("total"), result.offsetOf(root.members().elementAt(1)))
        val mode = root.members().last()
        assertEquals("Main.Mode", mode.fullName())
        assertEquals(source.indexOf("ON"), result.offsetOf((mode as unnamed.JavaClass).members().single() as JavaField))
    }
}
