/*
 * Extends an indenting text editor window with code features: automatic bracket and quote closing,
 * problem markers from an analyser, breakpoint toggling on line long-click, and Run/Debug actions.
 * The analyser reports through onProblemsFound, which updates the gutter symbols and window icon
 * and replaces the stored problem list. onClose, onDestroy and the Run and Ctrl+R paths later read
 * that same list and the project, engine and analyser. Those three and the debugger are transient,
 * so after deserialization they stay null until reassigned, while problems and breakpoints are
 * kept.
 */
package com.daltalin.editor.code

import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import com.daltalin.app.ui.ConfirmationDialog
import com.daltalin.editor.LineNumbers
import com.daltalin.editor.SymbolView
import com.daltalin.editor.UndoManager
import com.daltalin.editor.util.IndentingEditorWindow
import com.daltalin.ide.Analyser
import com.daltalin.ide.Breakpoint
import com.daltalin.ide.Problem
import com.daltalin.ide.Project
import com.daltalin.lang.AutoCompletionEngine
import com.daltalin.lang.AutoCompletionMenu
import com.daltalin.lang.Completion
import com.daltalin.ui.Action
import com.daltalin.utils.Build
import com.qamar.terminal.R

import unnamed.Clock
import unnamed.Debugger

open class CodeEditorWindow(uri: Uri) :
    IndentingEditorWindow(uri),
    ConfirmationDialog.OnConfirmedListener,
    LineNumbers.OnLineLongClickListener,
    SymbolView.OnSymbolClickListener,
    Analyser.OnProblemsFoundListener,
    AutoCompletionMenu.OnAutoCompletionSelectedListener {

    @Transient
    open var project: Project? = null

    /**
     * Only stores the flag when no engine is attached; the engine setter applies it later, so the
     * flag carries over to any engine assigned afterwards.
     */
    protected var autoCompletionDisabled: Boolean = false
        set(disable) {
            field = disable
            if (disable) {
                if (engine != null) {
                    engine!!.disable()
                }
            } else {
                if (engine != null) {
                    engine!!.enable()
                }
            }
        }

    /**
     * Each assigned engine reports selections back to this window and starts disabled if
     * auto-completion was already turned off.
     */
    @Transient
    protected open var engine: AutoCompletionEngine? = null
        set(value) {
            field = value
            if (value != null) {
                value.setOnAutoCompletionSelectedListener(this)
            }
            if (autoCompletionDisabled) {
                if (value != null) {
                    value.disable()
                }
            }
        }

    @Transient
    protected var analyser: Analyser<*>? = null
        set(value) {
            field = value
            // The disabled state is applied before the analyser is wired up, and an analysis is
            // requested on every non-null assignment unless checking is off.
            if (errorCheckingDisabled) {
                if (analyser != null) {
                    analyser!!.disable()
                }
            }
            if (analyser != null) {
                analyser!!.setOnProblemsFoundListener(this)
            }
            if (analyser != null) {
                analyser!!.requestAnalysis()
            }
        }

    @Transient
    var debugger: Debugger? = null

    /**
     * Turning checking off clears the stored problems, so later icon checks in init and
     * onDeserialize show the edit icon. Turning it back on only re-enables the analyser and
     * requests no new analysis.
     */
    protected var errorCheckingDisabled: Boolean = false
        set(disable) {
            field = disable
            if (disable) {
                if (analyser != null) {
                    analyser!!.disable()
                }
                icon = R.drawable.ic_edit_black_24dp
                for (problem in problems) {
                    val color = when (problem.getType()) {
                        Problem.Type.ERROR -> Color.RED
                        // 0xFFFF8C00 does not fit in an Int, so Kotlin types it as Long; toInt()
                        // keeps the same 32 bits as a negative Int.
                        Problem.Type.WARNING -> 0xFFFF8C00.toInt()
                        Problem.Type.TODO -> Color.BLUE
                    }
                    symbolView.setSymbol(R.drawable.ic_error_outline_24dp, color, problem)
                }
                problems.clear()
            } else {
                if (analyser != null) {
                    analyser!!.enable()
                }
            }
        }

    /**
     * Subclasses override this to keep the Run action; with false, init discards it.
     */
    protected open val isRunnable: Boolean = false

    protected var isDebuggable: Boolean = false
        private set

    private val problems = ArrayList<Problem>()

    private val breakpoints = ArrayList<Breakpoint>()

    /**
     * Called after the base setup; relies on problems already holding any list restored by
     * deserialization.
     */
    override fun init() {
        super.init()
        editorView.editor.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        lineNumbers.setOnLineLongClickListener(this)
        lineNumbers.setOnSymbolClickListener(this)
        // Action bar changes are posted to the UI thread, so they may apply after the rest of init
        // has run.
        Clock.runOnUiThread {
            if (!isRunnable) actionBar.discardAction(R.id.action_run)
            if (!isDebuggable) actionBar.discardAction(R.id.action_debug)
        }
        val problem = problems.firstOrNull { it.getType() == Problem.Type.ERROR }
        icon =
            if (problem != null) R.drawable.ic_error_outline_24dp else R.drawable.ic_edit_black_24dp
        for (p in problems) {
            val color = when (p.getType()) {
                Problem.Type.ERROR -> Color.RED
                Problem.Type.WARNING -> 0xFFFF8C00.toInt()
                Problem.Type.TODO -> Color.BLUE
            }
            // Redraws a gutter marker for every stored problem, using the four-argument form that
            // carries the problem's line.
            symbolView.setSymbol(R.drawable.ic_error_outline_24dp, color, p, p.getLine())
        }
    }

    /**
     * Only the icon is recomputed here; gutter symbols for the restored problems are drawn in
     * init.
     */
    internal override fun onDeserialize() {
        super.onDeserialize()
        val problem = problems.firstOrNull { it.getType() == Problem.Type.ERROR }
        icon =
            if (problem != null) R.drawable.ic_error_outline_24dp else R.drawable.ic_edit_black_24dp
    }

    protected open fun run(): Boolean {
        return false
    }

    protected open fun debug(): Boolean {
        return false
    }

    /**
     * onDestroy repeats the same close calls for project, engine and analyser.
     */
    internal override fun onClose() {
        super.onClose()
        if (project != null) {
            project!!.close()
        }
        if (engine != null) {
            engine!!.close()
        }
        if (analyser != null) {
            analyser!!.close()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (project != null) {
            project!!.close()
        }
        if (engine != null) {
            engine!!.close()
        }
        if (analyser != null) {
            analyser!!.close()
        }
    }

    /**
     * Text reported as undo text is skipped, so undoing does not insert a second closing
     * character.
     */
    override fun onTextAdded(text: Editable, index: Int, addedText: Spanned) {
        super.onTextAdded(text, index, addedText)
        if (UndoManager.isUndoText(addedText)) {
            return
        }
        // index points at the last added character. For example, typing "(" at position 4 gives 4
        // + 1 - 1 = 4, and enclose inserts ")" at 5.
        enclose(index + addedText.length - 1)
    }

    // Inserts the closing counterpart of a typed bracket or quote and keeps the cursor between them
    protected open fun enclose(index: Int) {
        val editable = text
        val left = editable[index]
        var right = '\u0000'
        when (left) {
            '[' -> right = ']'
            '{' -> right = '}'
            '(' -> right = ')'
            '\'', '"' ->
                right = if (index == 0 || editable[index - 1] != left) {
                    left
                } else {
                    '\u0000'
                }
        }
        if (right != '\u0000') {
            editable.insert(index + 1, right.toString())
            Selection.moveLeft(editable, editorView.layout)
        }
    }

    /**
     * Works as a diff against the stored list, using equality. Old {A, B} and new {B, C} draw C
     * with its line, pass A through the three-argument setSymbol call and leave B untouched. Then
     * the stored list becomes {B, C}.
     */
    override fun onProblemsFound(problems: Collection<Problem>) {
        val first = problems.firstOrNull { it.getType() == Problem.Type.ERROR }
        icon = if (first != null) R.drawable.ic_error_outline_24dp else R.drawable.ic_edit_black_24dp
        val addedProblems = ArrayList(problems)
        addedProblems.removeAll(this.problems)
        for (problem in addedProblems) {
            val color = when (problem.getType()) {
                Problem.Type.ERROR -> Color.RED
                Problem.Type.WARNING -> 0xFFFF8C00.toInt()
                Problem.Type.TODO -> Color.BLUE
            }
            symbolView.setSymbol(R.drawable.ic_error_outline_24dp, color, problem, problem.getLine())
        }
        val removedProblems = ArrayList(this.problems)
        removedProblems.removeAll(problems)
        for (problem in removedProblems) {
            val color = when (problem.getType()) {
                Problem.Type.ERROR -> Color.RED
                Problem.Type.WARNING -> 0xFFFF8C00.toInt()
                Problem.Type.TODO -> Color.BLUE
            }
            symbolView.setSymbol(R.drawable.ic_error_outline_24dp, color, problem)
        }
        this.problems.clear()
        this.problems.addAll(problems)
    }

    /**
     * Does nothing unless a debugger, a project and a file are all present.
     */
    override fun onLineLongClick(line: Int) {
        if (debugger == null) return
        val project = this.project ?: return
        val file = file ?: return
        // The same icon and colour are used for testing, adding and removing, so all three calls
        // refer to one marker kind.
        val marker = SymbolView.Symbol(R.drawable.ic_breakpoint_24dp, Color.BLUE)
        // A long click on a marked line removes the marker and the project's Breakpoint.
        if (symbolView.hasSymbol(marker, line)) {
            project.breakpoints.remove(Breakpoint(file, line))
            symbolView.removeSymbol(marker, line)
        } else {
            project.addBreakpoint(Breakpoint(file, line))
            symbolView.addSymbol(marker, line)
        }
    }

    override fun onSymbolClick(image: SymbolView.SymbolImageView, line: Int) {
        // Only error-icon symbols respond. Each symbol's data is cast with as, which throws if it
        // is not a Problem, and every problem on that line gets its own long toast.
        if (image.icon == R.drawable.ic_error_outline_24dp) {
            val problems =
                image.symbols.map { it.data as Problem }
            for (problem in problems) {
                Toast.makeText(context, problem.getMessage(), Toast.LENGTH_LONG).show()
            }
        }
    }

    @Action(
        id = R.id.action_run,
        icon = R.drawable.ic_play_arrow_black_24dp, title = R.string.run,
        showAsAction = Action.ShowAsAction.ALWAYS, shortcut = 'r',
        order = 1
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java", "com.qamar.ide.web", "com.qamar.editor.html")
    private fun Run() {
        // The dialog is built on every call but opened only when something is unsaved. Its
        // confirmation arrives in onConfirmed.
        val dialog = ConfirmationDialog(context)
        dialog.setOnConfirmedListener(this)

        dialog.setPositiveButtonText("Yes")
        // Unsaved project files take priority over an unsaved current file, so only one warning
        // message is shown.
        if (project?.hasUnsavedFiles() == true) {
            dialog.setMessage("Project contains unsaved files.\nAre you sure you want to Continue.")
            dialog.open()
        } else if (isModified) {
            dialog.setMessage("File not saved.\nAre you sure you want to continue.")
            dialog.open()
        } else {
            val currentProject = project
            // A project run counts as successful once build() returns. Without a project, the
            // base run() returns false and the failure toast shows.
            val result = if (currentProject != null) {
                currentProject.build()
                true
            } else {
                run()
            }
            if (!result) {
                Clock.toast(context, "Couldn't run successfully")
            }
        }
    }

    @Action(
        id = R.id.action_debug,
        title = R.string.debug, showAsAction = Action.ShowAsAction.NEVER
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun Debug() {
        // The Boolean from debug() is ignored, so a failed debug gives no toast.
        debug()
    }

    override fun onConfirmed() {
        // Confirmed runs go the same way: the project when there is one, else this file.
        val currentProject = project
        // The project's build result is not checked, so only the file-level run() can trigger the
        // failure toast.
        if (currentProject != null) currentProject.build()
        else if (!run()) {
            Clock.toast(context, "Couldn't run successfully")
        }
    }

    /**
     * The base handler gets the first chance. Ctrl+R is handled only on key-down, so the matching
     * key-up returns false and does not run twice.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (super.onKey(view, keyCode, event)) {
            return true
        }
        val control = event.isCtrlPressed
        return when {
            event.action != KeyEvent.ACTION_DOWN -> false
            control && keyCode == KeyEvent.KEYCODE_R -> {
                Run()
                true
            }
            else -> false
        }
    }

    /**
     * Left empty here; as an override in an open class, subclasses can still override it.
     */
    override fun onAutoCompletionSelected(comp: Completion) {}

    companion object {
        /**
         * Java serialization compares this value when reading. Changing it makes previously
         * serialized windows fail to load.
         */
        private const val serialVersionUID = 3L
    }
}
