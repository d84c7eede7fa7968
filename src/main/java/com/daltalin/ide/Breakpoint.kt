/*
 * Names a stop point by file and zero-based line; as a data class, equal pairs compare equal.
 */
package com.daltalin.ide

import java.io.File
import java.io.Serializable

/** A line (counted from 0) of a source file where the debugger stops. */
data class Breakpoint(val file: File, val line: Int) : Serializable {
    companion object {
        private const val serialVersionUID = 0L
    }
}
