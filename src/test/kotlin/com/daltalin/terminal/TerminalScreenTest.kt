/*
 * Feeds text with control and escape sequences into a 10-column, 3-row TerminalScreen and reads
 * the rows back with trailing blanks trimmed, so only written cells count. JUnit makes a new
 * instance for each test, so every test starts from a blank screen with the cursor at the top
 * left.
 */
package com.daltalin.terminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalScreenTest {
    private val screen = TerminalScreen(10, 3)

    private fun lines() = (0 until screen.rows).map { screen.getLine(it).trimEnd() }

    @Test
    fun controlCharactersMoveTheCursor() {
        screen.append("abc\bX\r\nde\tf\r\nxyz\rY")
        // Backspace steps back to column 2 so X overwrites c; the tab moves from column 2 to
        // column 8, giving "de" and six spaces before f; a lone \r returns to column 0 so Y
        // overwrites x.
        assertEquals(listOf("abX", "de      f", "Yyz"), lines())
    }

    @Test
    fun longLinesWrapAndTheBottomLineScrolls() {
        screen.append("0123456789ab\r\nc\r\nd")
        // Twelve characters wrap after column 10 into "0123456789" and "ab"; two more lines push
        // the first row off the top.
        assertEquals(listOf("ab", "c", "d"), lines())
    }

    @Test
    fun clearErasesTheScreenAndHomesTheCursor() {
        screen.append("one\r\ntwo\u001b[H\u001b[J")
        assertEquals(listOf("", "", ""), lines())
        assertEquals(0, screen.cursorRow)
        assertEquals(0, screen.cursorColumn)
    }

    @Test
    fun cursorMovesAndLineErase() {
        screen.append("abcdefgh\u001b[2;3Hx\u001b[A\u001b[2Dy\u001b[2P\u001b[5G\u001b[K")
        // ESC[2;3H is 1-based, row 1 column 2, where x goes; ESC[A moves up to column 3 and ESC[2D
        // back to 1; y replaces b; ESC[2P deletes "cd"; ESC[5G moves to column 4 and ESC[K erases
        // "gh", leaving "ayef".
        assertEquals(listOf("ayef", "  x", ""), lines())
    }

    @Test
    fun sgrSetsColoursUntilReset() {
        // The closing OSC title sequence, ended by BEL, fills no cells, so the first row holds
        // only the four printed letters.
        screen.append("\u001b[31;1mr\u001b[44mb\u001b[0mp\u001b[7mi\u001b]0;title\u0007")
        assertEquals(1, screen.getForeground(0, 0))
        assertTrue(screen.isBold(0, 0))
        assertEquals(4, screen.getBackground(0, 1))
        assertEquals(TerminalScreen.DEFAULT, screen.getForeground(0, 2))
        assertEquals(TerminalScreen.DEFAULT, screen.getBackground(0, 2))
        assertTrue(screen.isInverse(0, 3))
        assertEquals("rbpi", lines()[0])
    }

    @Test
    fun resizeKeepsTheCursorLine() {
        screen.append("a\r\nb\r\ncde")
        // Shrinking to 2 rows keeps the cursor's row, so "a" scrolls off, and 2 columns cut "cde"
        // to "cd".
        screen.resize(2, 2)
        assertEquals(listOf("b", "cd"), lines())
        assertEquals(1, screen.cursorRow)
    }
}
