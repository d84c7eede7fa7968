/*
 * Provides the Groovy editor on top of the shared C-family editor. It does so by supplying the
 * token patterns for string literals, comments and indentation. The annotated setting methods then
 * apply colours and indentation under the "Editor.Groovy" categories. Each pattern list is a
 * getter, so it builds a fresh list on every read.
 */
package com.daltalin.editor.groovy

import android.graphics.Color
import android.net.Uri
import com.daltalin.editor.util.CFamilyEditorWindow
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import com.daltalin.utils.Build
import unnamed.GroovyTokens
import unnamed.IndentPatterns
import unnamed.Pattern
import unnamed.TokenSets

@Build(packages = ["com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java",
    "com.qamar.editor"])
class GroovyEditorWindow(uri: Uri) : CFamilyEditorWindow(uri) {

    /**
     * Slashy and dollar-slashy strings count as string delimiters here alongside the two quoted
     * forms.
     */
    override val quotes: List<Pattern> get() = listOf(
        TokenSets.tripleQuote(),
        TokenSets.doubleQuote(),
        GroovyTokens.slashyString(),
        GroovyTokens.dollarSlashyString()
    )

    override val comments: List<Pattern> get() = listOf(
        TokenSets.lineComment(),
        TokenSets.blockComment()
    )

    /**
     * The indent and unindent patterns are the same shared IndentPatterns that the Java editor
     * uses.
     */
    override val offsetters: List<Pattern> get() = IndentPatterns.offsetters()
    override val deoffsetters: List<Pattern> get() = IndentPatterns.deoffsetters()

    /**
     * All Groovy colour settings share this category, each under its own key, and each call
     * repaints the matching tokens with the new colour.
     */
    @Setting(category = "Editor.Groovy.Highlighting", type = SettingType.COLOR,
        defaultInt = -0xffff80)
    fun Keywords(newValue: Int) {
        editorView.highlight( 
            GroovyTokens.keywords(), newValue, true
        )
    }

    @Setting(category = "Editor.Groovy.Highlighting", type = SettingType.COLOR,
        defaultInt = -0xff8000)
    /**
     * All four quoted literal forms get one colour. The default matches SlashyStrings, so every
     * Groovy string looks alike until one of the two settings is changed.
     */
    fun Quotes(newValue: Int) {
        editorView.highlight( 
            GroovyTokens.singleQuote(),
            newValue, true
        )

        editorView.highlight( 
                GroovyTokens.tripleSingleQuote(),
                newValue, true)

        editorView.highlight( 
            GroovyTokens.doubleQuote(),
            newValue, true)

        editorView.highlight( 
                GroovyTokens.tripleDoubleQuote(),
                newValue, true)
    }

    @Setting(category = "Editor.Groovy.Highlighting", type = SettingType.COLOR,
        defaultInt = -0xff8000)
    /**
     * Both slashy forms share one colour, kept as a separate setting from Quotes.
     */
    fun SlashyStrings(newValue: Int) {
        editorView.highlight( 
                GroovyTokens.slashyString(),
                newValue, true
        )

        editorView.highlight( 
                GroovyTokens.dollarSlashyString(),
                newValue, true
        )
    }

    @Setting(category = "Editor.Groovy.Highlighting", type = SettingType.COLOR,
        defaultInt = Color.GRAY)
    /**
     * Line and block comments share one colour, grey by default.
     */
    fun Comments(newValue: Int) {
        editorView.highlight( 
            TokenSets.lineComment(),
            newValue, true
        )

        editorView.highlight( 
            TokenSets.blockComment(),
            newValue, true
        )
    }

    /**
     * The value goes straight into the inherited field, with no range check, so zero or negative
     * widths pass through unchanged.
     */
    @Setting(category = "Editor.Groovy", defaultInt = 4)
    fun Indentation(indentation: Int) {
        this.indentation = indentation
    }

    /**
     * PossibleValues limits the choice to "Tabs" or "Spaces", and the string is stored exactly as
     * chosen.
     */
    @PossibleValues(strings = ["Tabs", "Spaces"])
    @Setting(category = "Editor.Groovy", defaultString = "Spaces")
    fun IndentationType(indentationType: String) {
        this.indentationType = indentationType
    }

    companion object {
        private const val serialVersionUID: Long = 0
    }

}
