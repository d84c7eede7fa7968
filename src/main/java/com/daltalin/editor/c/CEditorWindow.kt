/*
 * Sets up the editor for C. It supplies the quote and comment patterns and the shared brace
 * patterns to its family base, and it exposes colour and indentation settings. Each @Setting
 * method takes the value chosen for that setting. The colour methods register a regex highlight
 * with the editor view. The indentation methods store the step width and the kind of step used
 * when a new line is indented.
 */
package com.daltalin.editor.c

import android.graphics.Color
import android.net.Uri
import com.daltalin.editor.util.CFamilyEditorWindow
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import unnamed.CodePatterns
import unnamed.IndentPatterns
import unnamed.Pattern

/**
 * The editor of C sources and headers.
 */
open class CEditorWindow(uri: Uri) : CFamilyEditorWindow(uri) {

    /**
     * Holds the keyword group used by Keywords; it stays public so the bare group can be wrapped
     * in other patterns.
     */
    companion object {
        private const val serialVersionUID = 0L

        /** The C keywords as one group, without word bounds. */
        val keywordPattern = "(auto|break|case|char|const|continue|default|do|double|else|enum|extern|float|for|goto|if|inline|int|long|register|restrict|return|short|signed|sizeof|static|struct|switch|typedef|union|unsigned|void|volatile|while|_Bool|_Complex|_Imaginary)"
    }

    override val quotes: List<Pattern>
        get() = listOf(CodePatterns.singleQuotes(), CodePatterns.doubleQuotes())

    override val comments: List<Pattern>
        get() = listOf(CodePatterns.singleLineComment(), CodePatterns.multiLineComment())

    /**
     * These are the brace-style step patterns shared with the other C-family editors.
     */
    override val offsetters: List<Pattern>
        get() = IndentPatterns.offsetters()

    override val deoffsetters: List<Pattern>
        get() = IndentPatterns.deoffsetters()

    @Setting(category = "Editor.C.Highlighting", type = SettingType.COLOR, defaultInt = -16777088)
    open fun Keywords(color: Int) {
        // The shared pattern has no word bounds, so \b is added here. "int" is then coloured in
        // "int x" but not inside "print" or "interval".
        editorView.highlight("\\b$keywordPattern\\b", color, true)
    }

    @Setting(category = "Editor.C.Highlighting", type = SettingType.COLOR, defaultInt = -16744448)
    open fun Quotes(color: Int) {
        editorView.highlight(CodePatterns.singleQuotes(), color, true)
        editorView.highlight(CodePatterns.doubleQuotes(), color, true)
    }

    @Setting(category = "Editor.C.Highlighting", type = SettingType.COLOR, defaultInt = Color.GRAY)
    open fun Comments(color: Int) {
        editorView.highlight(CodePatterns.singleLineComment(), color)
        editorView.highlight(CodePatterns.multiLineComment(), color, tillEnd = true)
    }

    @Setting(category = "Editor.C", defaultInt = 4)
    open fun Indentation(value: Int) {
        // Stores the width of one indentation step, in spaces.
        indentation = value
    }

    /**
     * Limits the choice to the two strings that the indenter compares against.
     */
    @PossibleValues(strings = ["Tabs", "Spaces"])
    @Setting(category = "Editor.C", defaultString = "Spaces")
    open fun IndentationType(value: String) {
        // Any value other than "Tabs" gives space indentation.
        indentationType = value
    }
}
