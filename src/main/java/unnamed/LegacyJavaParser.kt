/*
 * Turns a Java source stream into a CompilationUnit by handing it straight to StaticJavaParser,
 * which uses that library's static configuration.
 */
package unnamed

import com.github.javaparser.StaticJavaParser
import com.github.javaparser.ast.CompilationUnit
import java.io.InputStream

/**
 * Parses Java source (UTF-8) into a syntax tree, through JavaParser (com.github.javaparser); throws
 * on a syntax error.
 */
object LegacyJavaParser {
    fun parse(input: InputStream): CompilationUnit = StaticJavaParser.parse(input)
}
