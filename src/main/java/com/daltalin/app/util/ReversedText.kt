/*
 * Wraps a CharSequence and reads it back to front without copying it, so index 0 is the last
 * character. Every accessor goes through charAtReversed, and toString and subSequence build new
 * strings in that reversed order. main prints the reversal of its first argument.
 */
package com.daltalin.app.util

import unnamed.UriChecker

class ReversedText(private val text: CharSequence) : CharSequence {

    override val length: Int
        get() = textLength()

    fun textLength(): Int {
        return text.length
    }

    /**
     * For "abc", i = 0 gives 'c' and i = 2 gives 'a'.
     */
    fun charAtReversed(i: Int): Char {
        return text[text.length - 1 - i]
    }

    fun coerceIndex(index: Int): Int {
        return UriChecker.coerceIndex(index, length)
    }

    override fun get(index: Int): Char {
        return charAtReversed(index)
    }
    
    /**
     * Indices count in reversed order: for "abcd", subSequence(1, 3) gives "cb".
     */
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
        val sb = StringBuilder()
        for (i in startIndex until endIndex) {
            sb.append(get(i))
        }
        return sb.toString()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        for (i in 0 until length) {
            sb.append(get(i))
        }
        return sb.toString()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            printReversed(args)
        }

        @JvmStatic
        fun printReversed(args: Array<String>) {
            val text = ReversedText(args[0])
            System.out.println(text)
        }
    }
}
