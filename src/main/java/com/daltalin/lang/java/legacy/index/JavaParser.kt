/*
 * Walks a parsed compilation unit and creates a class node for each type declaration, nested types
 * included, along with nodes for its fields, enum constants, methods and constructors. The name
 * position of each node is turned into a character offset in the source, using line-start offsets
 * built at the start of parse. Parameter types are qualified through the file's single-type
 * imports.
 */
package com.daltalin.lang.java.legacy.index

import com.daltalin.lang.java.index.JavaMethod
import com.daltalin.lang.java.index.JavaNode
import com.github.javaparser.ast.CompilationUnit
import com.github.javaparser.ast.body.ConstructorDeclaration
import com.github.javaparser.ast.body.EnumDeclaration
import com.github.javaparser.ast.body.FieldDeclaration
import com.github.javaparser.ast.body.MethodDeclaration
import com.github.javaparser.ast.body.Parameter
import com.github.javaparser.ast.body.TypeDeclaration
import unnamed.JavaClass
import unnamed.JavaConstructor
import unnamed.JavaField
import unnamed.JavaParseResult

/**
 * Turns the syntax tree of one source file into its classes and members, each with the text
 * offset of its name.
 */
class JavaParser {

    /**
     * Filled across add calls and copied into the result.
     */
    private val offsets = HashMap<JavaNode, Int>()
    private var lineStarts = IntArray(0)
    private var packageName = ""
    private var imports = emptyList<String>()

    fun parse(root: CompilationUnit, source: String): JavaParseResult {
        // Entry i is the offset where line i+1 starts: "ab\ncd" gives [0, 3].
        lineStarts = (listOf(0) + source.indices.filter { source[it] == '\n' }.map { it + 1 }).toIntArray()
        packageName = root.packageDeclaration.map { it.nameAsString }.orElse("")
        // Wildcard and static imports are left out, since only a single-type import names one
        // class's full path.
        imports = root.imports.filter { !it.isAsterisk && !it.isStatic }.map { it.nameAsString }

        val classes = root.types.map { add(it, null) }
        // Picks the first public type, else the first type. The -1 from indexOfFirst makes
        // getOrNull return null, and a file with no types gives null.
        val primary = root.types.indexOfFirst { it.isPublic }
        return JavaParseResult(classes, classes.getOrNull(primary) ?: classes.firstOrNull(), HashMap(offsets))
    }

    private fun add(type: TypeDeclaration<*>, outer: JavaClass?): JavaClass {
        val javaClass = JavaClass(type.nameAsString, outer, packageName)
        at(javaClass, type.name)
        (type as? EnumDeclaration)?.entries?.forEach { at(JavaField(it.nameAsString, javaClass, javaClass.name), it.name) }

        for (member in type.members) {
            when (member) {
                is FieldDeclaration -> member.variables.forEach {
                    at(JavaField(it.nameAsString, javaClass, it.typeAsString), it.name)
                }
                is MethodDeclaration -> at(
                    JavaMethod(member.nameAsString, javaClass, member.typeAsString, parameters(member.parameters)),
                    member.name)
                is ConstructorDeclaration ->
                    at(JavaConstructor(member.nameAsString, javaClass, parameters(member.parameters)), member.name)
                is TypeDeclaration<*> -> add(member, javaClass)
            }
        }
        return javaClass
    }

    private fun at(node: JavaNode, name: com.github.javaparser.ast.Node) {
        offsets[node] = name.begin.map { lineStarts[it.line - 1] + it.column - 1 }.orElse(0)
    }

    private fun parameters(parameters: List<Parameter>) = parameters.map {
        JavaMethod.Parameter(it.nameAsString, JavaMethod.Type(qualify(it.typeAsString + if (it.isVarArgs) "..." else "")))
    }

    /**
     * "Bundle" becomes "android.os.Bundle" when the file imports android.os.Bundle.
     */
    private fun qualify(type: String): String {
        // The base is the first name segment, so "Map.Entry<K, V>" with import java.util.Map
        // becomes "java.util.Map.Entry<K, V>". Only parameter types pass through here; field and
        // return types stay as written.
        val base = type.substringBefore('<').substringBefore('[').substringBefore('.')
        return imports.firstOrNull { it.endsWith(".$base") }?.let { it + type.substring(base.length) } ?: type
    }
}
