/*
 * Checks the Pattern and Matcher API: repeated find over empty matches and within a range,
 * CompoundPattern choosing among several patterns, patterns built from a lambda, and the code
 * patterns that close unfinished tokens.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PatternTest {

    private fun Matcher.all(): List<String> {
        val found = ArrayList<String>()
        while (find()) found += matchedText().toString()
        return found
    }

    @Test(timeout = 5000)
    fun findStepsOverEmptyMatches() {
        // Over "baab": empty at 0, "aa" at 1..3, empty at 3 and at the end; the timeout fails the
        // test if find never steps past an empty match.
        assertEquals(listOf("", "aa", "", ""), toPattern("a*").matcher("baab").all())
    }

    @Test
    fun findKeepsToTheRange() {
        // The range 0..3 hides the last b, so b+ takes only "bb".
        assertEquals(listOf("bb"), toPattern("b+").matcher("abbb").apply { setRange(0, 3) }.all())
        // The c at 2 lies outside the range 0..2, so nothing is found.
        assertEquals(emptyList<String>(), toPattern("c").matcher("abc").apply { setRange(0, 2) }.all())
    }

    @Test
    fun compoundTakesTheEarliestMatchAndTheFirstListedOnATie() {
        val word = toPattern("\\bif\\b")
        val string = CodePatterns.doubleQuotes()
        val comment = CodePatterns.singleLineComment()
        // At 0 only the word if matches; at 4 the string beats the comment inside it; at 15 the
        // comment and "//" tie, and the comment, listed first, wins.
        val matcher = CompoundPattern(string, comment, word, toPattern("//")).matcher("if (\"if // x\") // if")
        val found = ArrayList<Pair<String, Pattern>>()
        while (matcher.find()) found += matcher.matchedText().toString() to matcher.getMatchedPattern()
        assertEquals(listOf("if" to word, "\"if // x\"" to string, "// if" to comment), found)
    }

    @Test
    fun lambdaPatternsScanFromEachPosition() {
        // The lambda is tried at each position and returns the matched span or null.
        val digit = lambdaToPattern { text, i -> if (text[i].isDigit()) Position(i, i + 1) else null }
        assertEquals(listOf("4", "2"), digit.matcher("a4b2").all())
        // lookingAt anchors at index 1, where 4 is a digit.
        assertTrue(digit.lookingAt(1, "a4"))
        assertTrue(toPattern("ab").matches("ab"))
        assertFalse(toPattern("a").matches("ab"))
    }

    @Test
    fun codePatternsCloseUnfinishedTokensAtTheLineOrTextEnd() {
        // The escaped quote stays inside 'a\'b', and the unclosed double quote ends at the line's
        // end.
        assertEquals(listOf("'a\\'b'", "\"open"), CompoundPattern(CodePatterns.singleQuotes(), CodePatterns.doubleQuotes())
            .matcher("x = 'a\\'b' + \"open\nnext").all())
        assertEquals(listOf("/* a\n b"), CodePatterns.multiLineComment().matcher("x /* a\n b").all())
        // singleQuotesOnly skips the triple-quoted doc string and takes only 'x'.
        assertEquals(listOf("'x'"), CodePatterns.singleQuotesOnly().matcher("'''doc''' 'x'").all())
    }
}
