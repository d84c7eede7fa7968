/*
 * Holds one finding of an analyser (its kind, text, file and zero-based line) in a form that Java
 * serialization can write.
 */
package com.daltalin.ide

import android.net.Uri
import java.io.Serializable

/**
 * A problem an analyser found on a line (counted from 0) of a file. The file is kept as its URI
 * string, so the problem can be serialized with its window.
 */
data class Problem(private val type: Type, private val message: String, private val uri: String, private val line: Int) :
    Serializable {

    enum class Type { ERROR, WARNING, TODO }

    /**
     * Takes a Uri and keeps only its string form.
     */
    constructor(type: Type, message: String, uri: Uri, line: Int) : this(type, message, uri.toString(), line)

    fun getType() = type

    fun getMessage() = message

    /**
     * Parses the kept string on every call, so each call returns a new Uri.
     */
    fun getUri(): Uri = Uri.parse(uri)

    fun getLine() = line

    companion object {
        private const val serialVersionUID = 0L
    }
}
