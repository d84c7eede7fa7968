/*
 * Provides the Java editor. init wires it to whatever it finds around the file: an Android
 * project, a plain Java project, or none. For each case it picks the compile analyser and debugger
 * and attaches the project index to the autocompletion engine. run and debug hand the file path to
 * the "javabuilder" command in the Console service; debug also waits for a debugger connection in
 * the background. Ctrl+Alt+O and the menu actions open the import window and a cached hierarchy
 * window. The annotated setting methods update completion, error checking, colours and
 * indentation.
 */
package com.daltalin.editor.java

import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import com.daltalin.app.core.AppActivity
import com.daltalin.console.Console
import com.daltalin.editor.util.CFamilyEditorWindow
import com.daltalin.ide.Project
import com.daltalin.ide.android.AndroidProject
import com.daltalin.ide.java.JavaProject
import com.daltalin.lang.java.autocompletion.JavaAutoCompletionEngine
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import com.daltalin.ui.Action
import com.daltalin.utils.Build
import com.qamar.terminal.R
import unnamed.AndroidCompileAnalyser
import unnamed.Clock
import unnamed.ImportWindow
import unnamed.IndentPatterns
import unnamed.JavaCompileAnalyser
import unnamed.JavaTokens
import unnamed.Pattern
import unnamed.ProjectDetector
import unnamed.SocketConsoleRelay
import unnamed.TokenSets
import unnamed.debugPort
import unnamed.findProjectRoot

@Build(packages = ["com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java",
                   "com.qamar.editor", "com.qamar.editor.java"])
class JavaEditorWindow(uri: Uri) : CFamilyEditorWindow(uri),
        AppActivity.OnDestroyListener {

    override val isRunnable: Boolean = true

    /**
     * Java has only single- and double-quoted literals, with no triple or slashy forms.
     */
    override val quotes: List<Pattern>
        get() = listOf(
            TokenSets.singleQuote(),
            TokenSets.doubleQuote()
        )

    override val comments: List<Pattern>
        get() = listOf(
            TokenSets.lineComment(),
            TokenSets.blockComment()
        )

    override val offsetters: List<Pattern>
        get() = IndentPatterns.offsetters()

    override val deoffsetters: List<Pattern>
        get() = IndentPatterns.deoffsetters()

    /**
     * Transient, so it is null again after deserialization, and Hierarchy then builds a new
     * window.
     */
    @Transient
    private var hierarchyWindow: JavaHierarchyWindow? = null

    override fun init() {
        super.init()

        // The engine is created before the project lookup so that both project branches can attach
        // an index to it. A standalone file keeps an engine with no index.
        val engine = JavaAutoCompletionEngine.create(this)
        this.engine = engine
        // Copying the property into a local lets Kotlin smart-cast it to non-null below.
        val file = file
        // root is null both when there is no file and when findProjectRoot finds nothing, and both
        // cases take the standalone branch.
        val root = file?.let { findProjectRoot(it) }

        if (file != null && root != null) {
            if (ProjectDetector.isAndroid(root)) {
                // The `!!` throws if the project fails to open even though a root was found.
                val project = AndroidProject.open(context, root)!!
                this.project = project

                // On API levels below 21 this branch assigns no analyser, but the index and
                // debugger are still set up.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    analyser = AndroidCompileAnalyser(this, project)
                }

                engine.attachIndex(project.index)
                debugger = project.createDebugger()
            } else {
                val project = JavaProject.open(context, root)!!
                this.project = project

                analyser = JavaCompileAnalyser(this, project)
                engine.attachIndex(project.index)
                debugger = project.createDebugger()
            }
        } else {
            // With no project, the analyser works on this window alone. The debugger is a
            // SocketConsoleRelay, which is the type that debug() casts to.
            analyser = JavaCompileAnalyser(this)
            debugger = SocketConsoleRelay()
        }
    }

    /**
     * Without a file on disk there is nothing to pass to the builder, so the user gets a toast and
     * the method returns false. Otherwise it returns true once the command has been handed to the
     * Console.
     */
    override fun run(): Boolean {
        val file = file
        if (file == null) {
            Clock.toast(context, "Open the file inside the app")
            return false
        }

        val console = context.getService(Console::class.java)
        console.run("javabuilder", "-r", file.path)
        return true
    }

    override fun debug(): Boolean {
        val file = file
        if (file == null) {
            Clock.toast(context, "Open the file inside the app")
            return false
        }

        val console = context.getService(Console::class.java)
        // The "-d" flag and the debug port come before the file path; for example, with port 8000
        // the call becomes javabuilder -r -d 8000 <path>.
        console.run(
            "javabuilder", "-r", "-d",
            debugPort.toString(), file.path
        )
        // The background call requires debugger to be a SocketConsoleRelay, as the standalone
        // branch of init makes it.
        Clock.runInBackground { (debugger as SocketConsoleRelay).acceptConnection() }
        return true
    }

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        val ctrl = event.isCtrlPressed
        val alt = event.isAltPressed

        // Ctrl+Alt+O opens the import window (once, on key-down), and all other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_O && ctrl && alt) {
            if (event.action == KeyEvent.ACTION_DOWN) Import()
            // The key-up event is also consumed, so the superclass never sees either half of the
            // shortcut.
            return true
        }
        return super.onKey(view, keyCode, event)
    }

    @Action(order = 9, title = R.string.ac_import,
            showAsAction = Action.ShowAsAction.NEVER)
    private fun Import() {
        ImportWindow(this).launch()
    }

    @Action(order = 10, title = R.string.ac_hierarchy,
            showAsAction = Action.ShowAsAction.NEVER)
    /**
     * The first call builds and initialises the window. Later calls reuse it and only refresh it,
     * which re-parses the editor's current text before it is shown.
     */
    private fun Hierarchy() {
        if (hierarchyWindow == null) {
            hierarchyWindow = JavaHierarchyWindow(this)
            hierarchyWindow!!.init(context)
        } else {
            hierarchyWindow!!.refresh()
        }

        hierarchyWindow!!.open()
    }

    @Setting(category = "Editor.Java", defaultBoolean = true)
    fun AutocompletionEnabled(newValue: Boolean) {
        // The setting is stored inverted, because the editor keeps a "disabled" flag.
        autoCompletionDisabled = !newValue
    }

    @Setting(category = "Editor.Java", defaultBoolean = true)
    fun ErrorCheckingEnabled(newValue: Boolean) {
        // Stored inverted as well, for the same reason as AutocompletionEnabled.
        errorCheckingDisabled = !newValue
    }

    @Setting(category = "Editor.Java.Highlighting", type = SettingType.COLOR,
        defaultInt = -0xffff80)
    fun Keywords(newValue: Int) {
        editorView.highlight( 
            JavaTokens.keywords(), newValue,
            true
        )
    }

    @Setting(category = "Editor.Java.Highlighting", type = SettingType.COLOR,
        defaultInt = Color.BLUE)
    fun Annotations(newValue: Int) {
        editorView.highlight( 
            JavaTokens.annotations(),
            newValue
        )
    }

    @Setting(category = "Editor.Java.Highlighting", type = SettingType.COLOR,
        defaultInt = -0xff8000)
    fun Quotes(newValue: Int) {
        editorView.highlight( 
            TokenSets.singleQuote(),
            newValue, true
        )

        editorView.highlight( 
            TokenSets.doubleQuote(),
            newValue, true
        )
    }

    @Setting(category = "Editor.Java.Highlighting", type = SettingType.COLOR,
        defaultInt = Color.GRAY)
    fun Comments(newValue: Int) {
        editorView.highlight( 
            TokenSets.lineComment(),
            newValue
        )

        editorView.highlight( 
            TokenSets.blockComment(),
            newValue, false, false, true
        )
    }

    @Setting(category = "Editor.Java", defaultInt = 4)
    fun Indentation(indentation: Int) {
        this.indentation = indentation
    }

    @PossibleValues(strings = ["Tabs", "Spaces"])
    @Setting(category = "Editor.Java", defaultString = "Spaces")
    fun IndentationType(indentationType: String) {
        this.indentationType = indentationType
    }

    companion object {
        private const val serialVersionUID: Long = 1
    }

}
