/*
 * Sets up an Objective-C editor window by extending the C editor window and overriding its quote,
 * comment and indentation pattern lists and its highlight settings. The companion builds two regex
 * strings once, when the class loads. One is a keyword alternation that wraps the inherited C
 * keyword pattern and appends Objective-C words. The other matches @-prefixed directives. Each
 * @Setting method takes one value and either passes a regex and color to the editor view's
 * highlight call or stores an indentation value in an inherited field.
 */
package com.daltalin.editor.objectivec

import android.graphics.Color
import android.net.Uri

import com.daltalin.editor.c.CEditorWindow
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import com.daltalin.utils.Build

import unnamed.CodePatterns
import unnamed.IndentPatterns
import unnamed.Pattern

@Build (packages=["com.qamar.ide", "com.daltalin.ide", "com.qamar.editor"])
public class ObjectiveCEditorWindow(uri: Uri): CEditorWindow(uri){
    
    companion object {
        private const val serialVersionUID = 0L
        
        private val keywordPattern: String
        private val directivePattern: String
        
        init {
            // C keywords extended with the Objective-C ones; Keywords adds the \b bounds.
            keywordPattern = """(${CEditorWindow.keywordPattern}|(Bool|Class|bycopy|byref|id|IMP|in|inout|nil|NO|NULL|oneway|out|Protocol|SEL|self|super|YES|atomic|nonatomic|retain|__Bool|__Complex|__Imaginery))"""
            // Matches '@', then a run of characters that are neither whitespace nor '(', then an
            // optional parenthesised part, then whitespace or end of input. In "@selector(foo) "
            // the greedy \(.*\) takes "(foo)", and in "@end" the match closes at \Z.
            directivePattern = """@[^\s\(]*(\(.*\))?(\s|\Z)"""
        }
    }
    
    override val quotes: List<Pattern>
        get() {
            return listOf(
                   CodePatterns.singleQuotes(),
                   CodePatterns.doubleQuotes())
        }
    
    override val comments: List<Pattern>
        get() {
            return listOf(
                   CodePatterns.singleLineComment(),
                   CodePatterns.multiLineComment())
        }
        
    override val offsetters: List<Pattern>
        get() = IndentPatterns.offsetters()
        
    override val deoffsetters: List<Pattern>
        get() = IndentPatterns.deoffsetters()
    
    @Setting(category="Editor.Objective-C.Highlighting", type=SettingType.COLOR, defaultInt=-16777088)
    public override fun Keywords(color: Int) {
        // With these bounds, "id" in "id obj" is highlighted, but the "id" inside "idle" is not.
        editorView.highlight("\\b"+keywordPattern+"\\b", color, true)
    }
    
    @Setting(category="Editor.Objective-C.Highlighting", type=SettingType.COLOR, defaultInt=-8388480)
    public fun Directives(color: Int) {
        editorView.highlight(directivePattern, color, true)
    }
    
    @Setting(category="Editor.Objective-C.Highlighting", type=SettingType.COLOR, defaultInt=-16744448)
    public override fun Quotes(color: Int) {
        editorView.apply {
            highlight(CodePatterns.singleQuotes(), color, true)
            highlight(CodePatterns.doubleQuotes(), color, true)
        }
    }
    
    @Setting(category="Editor.Objective-C.Highlighting", type=SettingType.COLOR, defaultInt=Color.GRAY)
    public override fun Comments(color: Int) {
        editorView.apply {
            highlight(CodePatterns.singleLineComment(), color=color)
            highlight(CodePatterns.multiLineComment(), color=color, tillEnd=true)
        }
    }
    
    @Setting(category="Editor.Objective-C", defaultInt=4)
    public override fun Indentation(value: Int) {
        // The value is stored as given, with no range check here.
        indentation = value
    }
    
    @PossibleValues(strings=["Tabs", "Spaces"])
    @Setting(category="Editor.Objective-C", defaultString="Spaces")
    public override fun IndentationType(value: String) {
        indentationType = value
    }
    
}
