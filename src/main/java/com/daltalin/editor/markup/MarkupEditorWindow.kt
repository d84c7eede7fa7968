/*
 * Sets up the editor for HTML. It colours tag names, attribute values and comments. It also makes
 * the indenter treat an unclosed, non-void start tag as opening a level and an end tag as closing
 * one, while comments and attribute values are ignored. It can keep the BrowserWindow a page came
 * from in a private field with a getter and a setter. Subclasses choose which start tags open a
 * level by overriding openingTag, which init() compiles after the base setup has run.
 */
package com.daltalin.editor.markup

import android.graphics.Color
import android.net.Uri
import com.daltalin.browser.BrowserWindow
import com.daltalin.editor.code.CodeEditorWindow
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import unnamed.toPattern

/**
 * The editor of HTML pages. A page opened from the browser keeps that browser, whose console the
 * JavaScript console follows.
 */
open class MarkupEditorWindow(uri: Uri) : CodeEditorWindow(uri) {

    companion object {
        private const val serialVersionUID = 0L

        /**
         * Matches the parts of a tag: "<" or "</" with a name such as "svg:rect", a closing ">" or
         * "/>", a "<!" or "<?" declaration that is not a comment, and "?>".
         */
        private val tags = toPattern("</?[A-Za-z][\\w:.-]*|/?>|<[?!](?!--)[\\w-]*|\\?>")
        /**
         * Matches an = and its quoted value. The closing quote is optional, so a value still being
         * typed is coloured up to the next quote of its kind or to the end of the text.
         */
        private val values = toPattern("=\\s*(?:\"[^\"]*\"?|'[^']*'?)")
        /**
         * (?s:…) lets a comment cross lines, and \z makes an unclosed comment run to the end of
         * the text.
         */
        private val comments = toPattern("<!--(?s:.*?)(?:-->|\\z)")
        /**
         * Matches any end tag, such as "</div>", and serves as the deoffsetter.
         */
        private val closingTag = toPattern("</[^<>]*>")
    }

    /**
     * Stays null until setBrowser is called.
     */
    private var browserWindow: BrowserWindow? = null

    val browser: BrowserWindow?
        get() = browserWindow

    fun setBrowser(browser: BrowserWindow?) {
        browserWindow = browser
    }

    /** A start tag that is not closed in itself; HTML's void elements never are. */
    protected open val openingTag: String
        get() = "<(?!(?:area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr)\\b)[A-Za-z][^<>]*(?<!/)>"

    override fun init() {
        super.init()
        // Comments and attribute values are neutral, so a "<div>" inside a comment or the ">" in
        // title=">" doesn't change the depth.
        addNeutrals(listOf(comments, values))
        // With openingTag, "<div class='a'>" opens a level, while "<br>", "<img src=x>" and "<p/>"
        // don't. "<colgroup>" does open one, because \b stops the void list from matching a longer
        // name.
        addOffsetters(listOf(toPattern(openingTag)))
        addDeoffsetters(listOf(closingTag))
    }

    @Setting(category = "Editor.Markup.Highlighting", type = SettingType.COLOR, defaultInt = -16777088)
    fun Tags(color: Int) {
        editorView.highlight(tags, color, true)
    }

    @Setting(category = "Editor.Markup.Highlighting", type = SettingType.COLOR, defaultInt = -16744448)
    fun Values(color: Int) {
        editorView.highlight(values, color)
    }

    @Setting(category = "Editor.Markup.Highlighting", type = SettingType.COLOR, defaultInt = Color.GRAY)
    fun Comments(color: Int) {
        editorView.highlight(comments, color, tillEnd = true)
    }

    @Setting(category = "Editor.Markup", defaultInt = 4)
    fun Indentation(value: Int) {
        indentation = value
    }

    @PossibleValues(strings = ["Tabs", "Spaces"])
    @Setting(category = "Editor.Markup", defaultString = "Spaces")
    fun IndentationType(value: String) {
        indentationType = value
    }
}
