/*
 * Indents XML the same way as HTML, except that every start tag opens a level, "<br>" included;
 * only tags ending in "/>" don't.
 */
package com.daltalin.editor.markup

import android.net.Uri

/**
 * The editor of XML files: markup in which every element may hold others.
 */
class XmlEditorWindow(uri: Uri) : MarkupEditorWindow(uri) {

    override val openingTag: String
        get() = "<[A-Za-z][^<>]*(?<!/)>"

    companion object {
        private const val serialVersionUID = 0L
    }
}
