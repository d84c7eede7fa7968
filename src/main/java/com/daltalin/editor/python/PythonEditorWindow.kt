/*
 * Sets up a Python editor window on top of the generic code editor. The companion holds three
 * regex strings built once, when the class loads: a keyword alternation, a '#' comment pattern and
 * a triple-quoted string pattern. init extends the base setup with indentation triggers and line
 * options. Each @Setting method either passes one regex and color to the editor view's highlight
 * call or stores an indentation value in an inherited field.
 */
package com.daltalin.editor.python

import android.graphics.Color
import android.net.Uri

import com.daltalin.editor.code.CodeEditorWindow
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import com.daltalin.utils.Build

import unnamed.CodePatterns

@Build (packages=["com.qamar.ide", "com.daltalin.ide", "com.qamar.editor"])
public class PythonEditorWindow(uri: Uri): CodeEditorWindow(uri){
    
    companion object {
        private const val serialVersionUID = 0L
        
        private val keywordPattern: String
        private val singleLineCommentPattern: String
        val TRIPLE_QUOTES: String
        
        init {
            keywordPattern = "(and|as|assert|break|class|continue|def|del|elif|else|except|exec|finally|for|from|global|if|import|in|is|lambda|not|or|pass|print|raise|return|try|while|with|yield|True|False|None|strings|numbers|floats|lists|dicts)"
            // Lazily matches from '#' up to and including the first newline, or to the end of
            // input on the last line.
            singleLineCommentPattern = "#.*?(\\n|\\z)"
            // The lookbehind rejects a ''' preceded by a lone backslash but allows one after "\\".
            // The second alternative, tried when no closing ''' is found, can only succeed at \z.
            TRIPLE_QUOTES = "(?<![^\\\\]\\\\)'''((?s).*?(?<![^\\\\]\\\\)'''|(.*\\z))"
        }
    }
    
    public override fun init() {
        super.init()
        addOffsetter(Regex("\\{"))
        addDeoffsetter(Regex("\\}"))
        // A ':' as in "def f():" counts as an indent trigger, alongside '{'.
        addOffsetter(Regex(":"))
        disableLineSkipping(true)
        enableLineMatching(true)
    }
    
    @Setting(category="Editor.Python.Highlighting", type=SettingType.COLOR, defaultInt=-16777055)
    public fun Keywords(color: Int) {
        editorView.highlight("\\b"+keywordPattern+"\\b", color)
    }
    
    @Setting(category="Editor.Python.Highlighting", type=SettingType.COLOR, defaultInt=Color.GRAY)
    public fun SingleLineComments(color: Int) {
        editorView.highlight(singleLineCommentPattern, color)
    }
    
    @Setting(category="Editor.Python.Highlighting", type=SettingType.COLOR, defaultInt=-16744448)
    public fun SingleQuotes(color: Int) {
        editorView.highlight(CodePatterns.singleQuotesOnly(), color, true)
    }
    
    @Setting(category="Editor.Python.Highlighting", type=SettingType.COLOR, defaultInt=-16744448)
    public fun DoubleQuotes(color: Int) {
        editorView.highlight(CodePatterns.doubleQuotes(), color, true)
    }
    
    @Setting(category="Editor.Python.Highlighting", type=SettingType.COLOR, defaultInt=-16744448)
    public fun TripleQuotes(color: Int) {
        editorView.highlight(TRIPLE_QUOTES, color, true)
    }
    
    public fun MultiLineComments(color: Int) {
    }
    
    @Setting(category="Editor.Python", defaultInt=4)
    public fun Indentation(value: Int) {
        indentation = value
    }
    
    @PossibleValues(strings=["Tabs", "Spaces"])
    @Setting(category="Editor.Python", defaultString="Spaces")
    public fun IndentationType(value: String) {
        indentationType = value
    }
    
}
