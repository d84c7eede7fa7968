/*
 * Captures standard output while ReversedText.main runs and checks the printed reversal.
 */
package com.daltalin.app.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class ReversedTextTest {

    @Test
    fun mainPrintsItsArgumentReversed() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            ReversedText.main(arrayOf("abc de"))
        } finally {
            // Restored in finally so a failing main leaves later tests printing normally.
            System.setOut(stdout)
        }
        assertEquals("ed cba", out.toString().trim())
    }
}
