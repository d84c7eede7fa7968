/*
 * Sets up the editor for JavaScript. Its quotes also include template strings, and its keywords
 * are coloured with a pattern that already holds its own word bounds. After the common setup it
 * attaches a Rhino-based analyser that checks the script again as it changes. The settings methods
 * work as in the C editor: each one takes the chosen colour or indentation value and either
 * registers a highlight with the editor view or stores the indentation width and kind.
 */
package com.daltalin.editor.javascript

import android.graphics.Color
import android.net.Uri
import com.daltalin.editor.util.CFamilyEditorWindow
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import unnamed.CodePatterns
import unnamed.IndentPatterns
import unnamed.Pattern
import unnamed.RhinoCompileAnalyser
import unnamed.toPattern

/**
 * The editor of JavaScript files; Rhino checks the script as it is typed.
 */
class JavaScriptEditorWindow(uri: Uri) : CFamilyEditorWindow(uri) {

    companion object {
        private const val serialVersionUID = 0L

        /**
         * The \b bounds are part of the pattern, so Keywords passes it on unchanged. "in" is
         * coloured in "k in obj" but not inside "index".
         */
        private const val keywordPattern = "\\b(break|case|catch|class|const|continue|debugger|default|delete|do|else|export|extends|false|finally|for|function|if|import|in|instanceof|let|new|null|return|super|switch|this|throw|true|try|typeof|undefined|var|void|while|with|yield)\\b"

        /** A `…` template string, which may span lines. */
        private val templateString = toPattern("`(?:\\\\.|[^`\\\\])*`?")
    }

    /**
     * Template strings join the quote patterns. An escape such as \` is consumed as a pair, so it
     * doesn't end the string. The closing backtick is optional, so an unclosed template matches to
     * the end of the text.
     */
    override val quotes: List<Pattern>
        get() = listOf(CodePatterns.singleQuotes(), CodePatterns.doubleQuotes(), templateString)

    override val comments: List<Pattern>
        get() = listOf(CodePatterns.singleLineComment(), CodePatterns.multiLineComment())

    override val offsetters: List<Pattern>
        get() = IndentPatterns.offsetters()

    override val deoffsetters: List<Pattern>
        get() = IndentPatterns.deoffsetters()

    override fun init() {
        // super.init() runs first so that the window is set up before the analyser attaches to it;
        // every init creates a new analyser.
        super.init()
        analyser = RhinoCompileAnalyser(this)
    }

    @Setting(category = "Editor.JavaScript.Highlighting", type = SettingType.COLOR, defaultInt = -16777088)
    fun Keywords(color: Int) {
        editorView.highlight(keywordPattern, color, true)
    }

    @Setting(category = "Editor.JavaScript.Highlighting", type = SettingType.COLOR, defaultInt = -16744448)
    fun Quotes(color: Int) {
        editorView.highlight(CodePatterns.singleQuotes(), color, true)
        editorView.highlight(CodePatterns.doubleQuotes(), color, true)
        // A template can cross newlines, because [^`\\] also matches them, so this highlight is
        // registered with multiline set.
        editorView.highlight(templateString, color, true, multiline = true)
    }

    @Setting(category = "Editor.JavaScript.Highlighting", type = SettingType.COLOR, defaultInt = Color.GRAY)
    fun Comments(color: Int) {
        editorView.highlight(CodePatterns.singleLineComment(), color)
        editorView.highlight(CodePatterns.multiLineComment(), color, tillEnd = true)
    }

    @Setting(category = "Editor.JavaScript", defaultInt = 4)
    fun Indentation(value: Int) {
        indentation = value
    }

    @PossibleValues(strings = ["Tabs", "Spaces"])
    @Setting(category = "Editor.JavaScript", defaultString = "Spaces")
    fun IndentationType(value: String) {
        indentationType = value
    }
}
