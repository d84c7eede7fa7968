/*
 * Sets up the C-family editor window for Swift source. It supplies Swift quote and comment
 * patterns and shared indent patterns, which the base class's init registers. Each method marked
 * @Setting takes one value from the settings system: the three colour methods apply highlight
 * rules to editorView, and the other two store indentation preferences on the window.
 */
package com.daltalin.editor.swift

import android.graphics.Color
import android.net.Uri
import com.daltalin.editor.util.CFamilyEditorWindow
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import com.daltalin.utils.Build
import unnamed.IndentPatterns
import unnamed.Pattern
import unnamed.SwiftPatterns

@Build(packages = ["com.qamar.ide", "com.daltalin.ide", "com.qamar.editor"])
class SwiftEditorWindow(uri: Uri) : CFamilyEditorWindow(uri) {
    public override val quotes: List<Pattern>
        get() = listOf(SwiftPatterns.doubleQuotes(), SwiftPatterns.singleQuotes())

    public override val comments: List<Pattern>
        get() = listOf(SwiftPatterns.blockComment(), SwiftPatterns.lineComment())

    public override val offsetters: List<Pattern>
        get() = IndentPatterns.offsetters()

    public override val deoffsetters: List<Pattern>
        get() = IndentPatterns.deoffsetters()

    @Setting(category = "Editor.Swift.Highlighting", type = SettingType.COLOR, defaultInt = -0xffff5f)
    fun Keywords(color: Int) {
        // The word boundaries around the alternation make only whole words match: "inside" stays
        // uncoloured although it starts with the keyword "in", because \b fails before the "s".
        editorView.highlight("\\b$keywordPattern\\b", color)
    }

    @Setting(category = "Editor.Swift.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun Quotes(color: Int) {
        // Both quote styles get the same colour, matching the two patterns returned by quotes.
        editorView.highlight(SwiftPatterns.doubleQuotes(), color)
        editorView.highlight(SwiftPatterns.singleQuotes(), color)
    }

    @Setting(category = "Editor.Swift.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun Comments(color: Int) {
        editorView.highlight(SwiftPatterns.blockComment(), color)
        // Only the closed block comment is given multiline = true, so one that begins above the
        // lines on screen is coloured too.
        editorView.highlight(SwiftPatterns.closedBlockComment(), color, multiline = true)
        editorView.highlight(SwiftPatterns.lineComment(), color)
    }

    @Setting(category = "Editor.Swift", defaultInt = 4)
    fun Indentation(indentation: Int) {
        // Stored on the base window as the indent width, 4 by default.
        this.indentation = indentation
    }

    @PossibleValues(strings = ["Tabs", "Spaces"])
    @Setting(category = "Editor.Swift", defaultString = "Spaces")
    fun IndentationType(type: String) {
        this.indentationType = type
    }

    companion object {
        private const val serialVersionUID = 0L
        /**
         * Keyword alternation used only by Keywords. The surrounding \b lets the regex backtrack
         * to another alternative, so the order of the words does not change what matches.
         */
        private val keywordPattern =
            "(class|deinit|enum|extension|func|import|init|let|protocol|static|struct|subscript|typealias|var|break|case|continue|default|do|else|fallthrough|if|in|for|return|switch|where|while|as|dynamicType|is|new|super|self|__COLUMN__|__FILE__|__FUNCTION__|__LINE__|precedence|associativity|didSet|willSet|infix|inout|mutating|nonmutating|none|operator|left|right|override|postfix|prefix|unowned|set|get)"
    }
}
