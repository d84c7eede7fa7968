/*
 * Interprets a character stream as terminal output. append runs a small state machine over text,
 * escape, CSI, OSC and charset states, and the handlers for text and CSI move the cursor and write
 * or erase cells in the row arrays of characters and styles. Rows are whole arrays, so scrolling
 * moves references rather than cells, and resize rebuilds both arrays.
 */
package com.daltalin.terminal

/**
 * The character grid of a terminal, written by a session's output. It understands the VT100 subset
 * that a shell, clear and coloured output send: CR, LF, backspace, tab, cursor moves (ESC[ A B C D
 * G d H f), erase (ESC[ J K X), delete and insert of characters (ESC[ P @) and SGR colours (ESC[ m).
 * Other escape sequences are read and dropped.
 *
 * Each cell has a style: its foreground and background as palette indices 0-15 (or DEFAULT), and
 * the bold and inverse flags.
 */
class TerminalScreen(columns: Int, rows: Int) {

    var columns = columns
        private set
    var rows = rows
        private set
    var cursorRow = 0
        private set
    /** May equal columns after the last column was written: the next character starts a new line. */
    var cursorColumn = 0
        private set

    private var chars = Array(rows) { blankChars(columns) }
    private var styles = Array(rows) { IntArray(columns) }
    /**
     * The style new characters get: the low byte holds the foreground index + 1 and the next byte
     * the background index + 1 (0 meaning DEFAULT for both), plus the BOLD and INVERSE bits. E.g.
     * ESC[31m puts 2 in the low byte, which getForeground returns as 1.
     */
    private var style = 0
    private var savedRow = 0
    private var savedColumn = 0

    /**
     * Which kind of byte comes next; params collects the digits and separators of a CSI sequence.
     */
    private var state = TEXT
    private val params = StringBuilder()

    fun getLine(row: Int): String = String(chars[row])

    /** The palette index of the cell's foreground, or DEFAULT. */
    fun getForeground(row: Int, column: Int): Int = (styles[row][column] and 0xff) - 1

    fun getBackground(row: Int, column: Int): Int = (styles[row][column] shr 8 and 0xff) - 1

    fun isBold(row: Int, column: Int) = styles[row][column] and BOLD != 0

    fun isInverse(row: Int, column: Int) = styles[row][column] and INVERSE != 0

    /**
     * Returns the row's live array, which scroll and resize replace with new ones.
     */
    internal fun getChars(row: Int) = chars[row]

    internal fun getStyle(row: Int, column: Int) = styles[row][column]

    fun append(text: CharSequence) {
        for (c in text) {
            when (state) {
                ESCAPE -> escape(c)
                // Parameter bytes from '0' to '?' (digits, ';' and '<' to '?') are collected; a
                // byte from '@' up ends the sequence and runs it, and lower bytes are ignored.
                CSI -> if (c in '0'..'?') params.append(c) else if (c >= '@') { state = TEXT; csi(c) }
                // OSC text ends at BEL, or at ESC, whose following '\' escape then drops.
                OSC -> if (c == '\u0007') state = TEXT else if (c == '\u001b') state = ESCAPE
                // The single charset designator after ESC ( or ESC ) is skipped.
                CHARSET -> state = TEXT
                else -> text(c)
            }
        }
    }

    private fun text(c: Char) {
        // Tab stops fall every 8 columns: from column 13 the tab goes to 16, and at column 78 of
        // 80 only to 79. Backspace stops at 0, and other control characters below space are
        // ignored.
        when (c) {
            '\r' -> cursorColumn = 0
            '\n', '\u000b', '\u000c' -> lineFeed()
            '\b' -> if (cursorColumn > 0) cursorColumn--
            '\t' -> cursorColumn = minOf(columns - 1, (cursorColumn / 8 + 1) * 8)
            '\u001b' -> state = ESCAPE
            else -> if (c >= ' ') {
                // Wrapping is deferred: writing column 79 of 80 leaves the cursor at 80, and only
                // the next printable character moves to the next line, so a full line followed by
                // \r\n doesn't add a blank line.
                if (cursorColumn >= columns) {
                    cursorColumn = 0
                    lineFeed()
                }
                chars[cursorRow][cursorColumn] = c
                styles[cursorRow][cursorColumn] = style
                cursorColumn++
            }
        }
    }

    /**
     * ESC M on the top row scrolls the other way, moving every line down and opening a blank at
     * the top. ESC 8 goes through moveTo, so a saved column of 80 comes back as 79.
     */
    private fun escape(c: Char) {
        // Any unknown ESC sequence simply ends here and returns to text.
        state = TEXT
        when (c) {
            '[' -> {
                params.setLength(0)
                state = CSI
            }
            ']' -> state = OSC
            '(', ')' -> state = CHARSET
            'D' -> lineFeed()
            'E' -> {
                cursorColumn = 0
                lineFeed()
            }
            'M' -> if (cursorRow > 0) cursorRow-- else scroll(rows - 1, 0)
            '7' -> {
                savedRow = cursorRow
                savedColumn = cursorColumn
            }
            '8' -> moveTo(savedRow, savedColumn)
            'c' -> {
                style = 0
                erase(0, 0, rows - 1, columns)
                moveTo(0, 0)
            }
        }
    }

    private fun csi(c: Char) {
        // Private sequences (ESC[?...) set modes that this screen doesn't have.
        if (params.startsWith("?")) return
        // Empty fields read as 0: "" gives [0] and "5;" gives [5, 0].
        val p = params.split(';').map { it.toIntOrNull() ?: 0 }
        // A count of 0, or no count, still means 1, so ESC[A and ESC[0A both move one row.
        val n = maxOf(1, p[0])
        // ESC[5;10H moves to row 4, column 9, and ESC[H moves to the top left; moveTo clamps every
        // move.
        when (c) {
            'A' -> moveTo(cursorRow - n, cursorColumn)
            'B' -> moveTo(cursorRow + n, cursorColumn)
            'C' -> moveTo(cursorRow, cursorColumn + n)
            'D' -> moveTo(cursorRow, cursorColumn - n)
            'G', '`' -> moveTo(cursorRow, n - 1)
            'd' -> moveTo(n - 1, cursorColumn)
            'H', 'f' -> moveTo(n - 1, maxOf(1, p.getOrElse(1) { 1 }) - 1)
            'J' -> when (p[0]) {
                // 0 erases from the cursor to the end, 1 from the start through the cursor cell,
                // and any other value everything; K does the same within the cursor's line.
                0 -> erase(cursorRow, cursorColumn, rows - 1, columns)
                1 -> erase(0, 0, cursorRow, cursorColumn + 1)
                else -> erase(0, 0, rows - 1, columns)
            }
            'K' -> when (p[0]) {
                0 -> erase(cursorRow, cursorColumn, cursorRow, columns)
                1 -> erase(cursorRow, 0, cursorRow, cursorColumn + 1)
                else -> erase(cursorRow, 0, cursorRow, columns)
            }
            'X' -> erase(cursorRow, cursorColumn, cursorRow, minOf(columns, cursorColumn + n))
            'P', '@' -> shiftLine(if (c == 'P') n else -n)
            'm' -> selectGraphicRendition(p)
        }
    }

    private fun selectGraphicRendition(p: List<Int>) {
        var i = 0
        while (i < p.size) {
            val code = p[i]
            // Colours are stored as index + 1: 30-37 give indices 0-7 and 90-97 indices 8-15 (91
            // stores 10, which reads back as 9).
            when (code) {
                0 -> style = 0
                1 -> style = style or BOLD
                22 -> style = style and BOLD.inv()
                7 -> style = style or INVERSE
                27 -> style = style and INVERSE.inv()
                in 30..37 -> style = style and 0xff.inv() or (code - 30 + 1)
                39 -> style = style and 0xff.inv()
                in 40..47 -> style = style and 0xff00.inv() or ((code - 40 + 1) shl 8)
                49 -> style = style and 0xff00.inv()
                in 90..97 -> style = style and 0xff.inv() or (code - 90 + 9)
                in 100..107 -> style = style and 0xff00.inv() or ((code - 100 + 9) shl 8)
                // ESC[38;5;3m picks palette colour 3, while ESC[38;5;196m matches but is skipped.
                // The index jumps over 5;n or, for 2;r;g;b, over four values, and then i++ passes
                // the last one.
                38, 48 -> {
                    // 256-colour and RGB forms: the first 16 colours are kept, others skipped.
                    val colour = p.getOrElse(i + 2) { 0 }
                    if (p.getOrElse(i + 1) { 0 } == 5 && colour < 16) {
                        style = if (code == 38) style and 0xff.inv() or (colour + 1)
                        else style and 0xff00.inv() or ((colour + 1) shl 8)
                    }
                    i += if (p.getOrElse(i + 1) { 0 } == 2) 4 else 2
                }
            }
            i++
        }
    }

    private fun moveTo(row: Int, column: Int) {
        // Clamping keeps the cursor on the screen and below columns, so a move never lands on the
        // deferred-wrap position.
        cursorRow = row.coerceIn(0, rows - 1)
        cursorColumn = column.coerceIn(0, columns - 1)
    }

    private fun lineFeed() {
        // On the last row the screen scrolls up one line instead.
        if (cursorRow < rows - 1) cursorRow++ else scroll(0, rows - 1)
    }

    /** Moves the line at [from] out and a blank line in at [to], shifting the lines between. */
    private fun scroll(from: Int, to: Int) {
        // scroll(0, rows - 1) moves each row up and blanks the bottom, while scroll(rows - 1, 0)
        // moves them down and blanks the top. Fresh arrays go in at the end because the
        // neighbouring row now holds the old reference.
        val step = if (to > from) 1 else -1
        var row = from
        while (row != to) {
            chars[row] = chars[row + step]
            styles[row] = styles[row + step]
            row += step
        }
        chars[to] = blankChars(columns)
        styles[to] = IntArray(columns)
    }

    /** Blanks the cells from (row1, column1) up to, but not including, (row2, column2). */
    private fun erase(row1: Int, column1: Int, row2: Int, column2: Int) {
        for (row in row1..row2) {
            // Columns are clamped to the width, and an end before the start erases nothing.
            val start = if (row == row1) minOf(column1, columns) else 0
            val end = if (row == row2) minOf(column2, columns) else columns
            chars[row].fill(' ', start, maxOf(start, end))
            styles[row].fill(0, start, maxOf(start, end))
        }
    }

    /** Deletes (n > 0) or inserts (n < 0) cells at the cursor, shifting the rest of the line. */
    private fun shiftLine(n: Int) {
        val line = chars[cursorRow]
        val lineStyles = styles[cursorRow]
        val at = minOf(cursorColumn, columns)
        // at is clamped to columns, so with the cursor on the deferred-wrap position count is 0
        // and nothing moves.
        val count = minOf(Math.abs(n), columns - at)
        if (n > 0) {
            // Deleting 2 cells at column 5 of 10 copies cells 7-9 to 5-7, then blanks 8-9.
            System.arraycopy(line, at + count, line, at, columns - at - count)
            System.arraycopy(lineStyles, at + count, lineStyles, at, columns - at - count)
            erase(cursorRow, columns - count, cursorRow, columns)
        } else {
            // Inserting moves the tail right, drops what passes the edge and blanks the cells
            // opened up.
            System.arraycopy(line, at, line, at + count, columns - at - count)
            System.arraycopy(lineStyles, at, lineStyles, at + count, columns - at - count)
            erase(cursorRow, at, cursorRow, at + count)
        }
    }

    /**
     * Keeps the top-left of the text that still fits; when rows are lost, lines scroll off the top
     * so that the cursor's line stays.
     */
    fun resize(columns: Int, rows: Int) {
        // E.g. with the cursor on row 20 and 10 new rows, the shift is 11: rows 11-20 are kept as
        // 0-9 and the cursor lands on row 9. Growing gives a shift of 0.
        val shift = maxOf(0, cursorRow - rows + 1)
        val newChars = Array(rows) { blankChars(columns) }
        val newStyles = Array(rows) { IntArray(columns) }
        for (row in 0 until minOf(rows, this.rows - shift)) {
            val width = minOf(columns, this.columns)
            System.arraycopy(chars[row + shift], 0, newChars[row], 0, width)
            System.arraycopy(styles[row + shift], 0, newStyles[row], 0, width)
        }
        chars = newChars
        styles = newStyles
        this.columns = columns
        this.rows = rows
        cursorRow -= shift
        // May stay equal to columns, the deferred-wrap position.
        cursorColumn = minOf(cursorColumn, columns)
    }

    companion object {
        /** The colour index of a cell that has the scheme's colour. */
        const val DEFAULT = -1
        internal const val BOLD = 0x10000
        internal const val INVERSE = 0x20000

        private const val TEXT = 0
        private const val ESCAPE = 1
        private const val CSI = 2
        private const val OSC = 3
        private const val CHARSET = 4

        private fun blankChars(columns: Int) = CharArray(columns) { ' ' }
    }
}
