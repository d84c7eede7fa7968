/*
 * Runs the token patterns for Groovy, Java and Swift over short snippets and lists every match in
 * order, to check what each pattern takes and what it must skip.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageTokensTest {
    /**
     * Finds the first match, then searches again from each match's end until find returns null.
     */
    private fun Pattern.all(text: String): List<String> =
        generateSequence(find(text)) { find(text, it.end()) }.map { it.matchedText().toString() }.toList()

    @Test
    fun groovyStringsAndKeywords() {
        val code = "def r = /a\\/b/ + x / y / z\nreturn /c/\ndef d = \$/c:\\dir/\$\n" +
            "def t = '''one\n'two'\n'''\ndef interfaces = \"\"\"open"
        // The division in x / y / z is not taken for a slashy string, while the escaped slash in
        // /a\/b/ stays inside one.
        assertEquals(listOf("/a\\/b/", "/c/"), GroovyTokens.slashyString().all(code))
        assertEquals(listOf("\$/c:\\dir/\$"), GroovyTokens.dollarSlashyString().all(code))
        assertEquals(listOf("'''one\n'two'\n'''"), GroovyTokens.tripleSingleQuote().all(code))
        assertEquals(listOf("\"\"\"open"), GroovyTokens.tripleDoubleQuote().all(code))
        // The word boundary keeps "interfaces" from matching the keyword interface.
        assertEquals(listOf("def", "return", "def", "def", "def"), GroovyTokens.keywords().all(code))
    }

    @Test
    fun javaKeywordsAndAnnotations() {
        val code = "@Override @android.annotation.Nullable public void interfaces(int classes) {}"
        // Identifiers such as interfaces and classes that start with a keyword are not taken as
        // keywords.
        assertEquals(listOf("public", "void", "int"), JavaTokens.keywords().all(code))
        assertEquals(listOf("@Override", "@android.annotation.Nullable"), JavaTokens.annotations().all(code))
    }

    @Test
    fun swiftCommentsAndQuotes() {
        val code = "let s = \"a \\\" { b\" // note {\n/* one\n two */ func f() {\n/* open {"
        assertEquals(listOf("\"a \\\" { b\""), SwiftPatterns.doubleQuotes().all(code))
        assertEquals(listOf("// note {"), SwiftPatterns.lineComment().all(code))
        // blockComment also takes an unclosed comment up to the end of the text;
        // closedBlockComment takes only closed ones.
        assertEquals(listOf("/* one\n two */", "/* open {"), SwiftPatterns.blockComment().all(code))
        assertEquals(listOf("/* one\n two */"), SwiftPatterns.closedBlockComment().all(code))
    }
}
