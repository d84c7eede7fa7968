/*
 * Carries one proposal for the menu, whose adapter shows toString.
 */
package com.daltalin.lang

/**
 * One proposal: the word it completes to, and what the menu shows after it (a type, a signature).
 */
data class Completion(val text: String, val detail: String = "") {
    /**
     * E.g. "length" with detail "() : int" shows as "length() : int".
     */
    override fun toString(): String = text + detail
}
