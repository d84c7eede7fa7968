/*
 * Builds small Java projects in the app's files directory and opens their files in
 * JavaEditorWindow directly, with a fresh App made in start and closed in close for each test.
 * Helpers write sources under src, pick the SymbolView marks of one line, and long-press the
 * line-number gutter. The first test waits for the project's index and the compiler's error before
 * it checks highlighting, completion, the Hierarchy window, breakpoints and imports in that order,
 * because every step edits the same text. The other tests check the docs window's page names and
 * the R class made for a new Android project.
 */
package com.daltalin.editor.java

import android.content.DialogInterface
import android.net.Uri
import android.os.SystemClock
import android.text.Selection
import android.text.style.CharacterStyle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.find
import com.daltalin.editor.SymbolView
import com.daltalin.ide.Breakpoint
import com.daltalin.ide.Problem
import com.daltalin.ide.android.AndroidProject
import com.daltalin.lang.java.index.JavaMethod
import com.daltalin.tree.ChildView
import com.daltalin.tree.TreeView
import com.qamar.terminal.R
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.AndroidTemplates
import unnamed.JavaClass
import unnamed.JavaField

/**
 * A Java file of a project, opened as the app opens one (NewJavaTemplateDialog, and ACTION_VIEW
 * in the IDE builds): highlighted, checked by ecj, completed from the project's index, outlined by
 * its Hierarchy window, given breakpoints and imports. An Android project gets its R from aapt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JavaEditorWindowTest {
    private lateinit var app: App

    @Before
    fun start() {
        app = App()
    }

    @After
    fun close() = app.close()

    /**
     * init must come before open, which loads the file into the window.
     */
    private fun open(file: File) = JavaEditorWindow(Uri.fromFile(file)).apply {
        init(app.context)
        open()
    }

    /**
     * Paths are relative to src, and missing package folders are made before the file is written.
     */
    private fun source(root: File, path: String, text: String) =
        File(root, "src/$path").apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Marks are the SymbolImageView children of the gutter whose line matches, with lines counted
     * from zero.
     */
    private fun JavaEditorWindow.marks(line: Int) = (0 until symbolView.childCount)
        .map { symbolView.getChildAt(it) as SymbolView.SymbolImageView }.filter { it.line == line }

    private fun JavaEditorWindow.longPressLine(line: Int) {
        // The y value is the line's top in the editor plus its top padding, minus the gutter's
        // scroll, plus 2 so it lands inside the line; x sits 2 pixels inside the gutter's right
        // edge.
        val y = (editorView.editor.layout.getLineTop(line) + editorView.editor.totalPaddingTop - lineNumbers.scrollY + 2).toFloat()
        val time = SystemClock.uptimeMillis()
        lineNumbers.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, lineNumbers.width - 2f, y, 0))
        // Running the main looper twice for the long-press timeout lets the delayed long press
        // fire before the up event is sent.
        repeat(2) { ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout().toLong()) }
        lineNumbers.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, lineNumbers.width - 2f, y, 0))
        app.idle()
    }

    @Test
    fun javaFileInAProject() {
        val root = File(app.activity.filesDir, "project")
        source(root, "com/example/Shape.java", "package com.example;\npublic class Shape {\n    public int sides;\n}\n")
        source(root, "com/other/Util.java", "package com.other;\npublic class Util {}\n")
        val window = open(source(root, "com/example/Main.java", "package com.example;\n\npublic class Main {\n" +
            "    private Util util;\n    public Main() {}\n    void run(Shape shape) {\n        int x = \"s\";\n\n    }\n}\n"))
        val text = window.text
        val index = window.project!!.index
        app.idle(20) { index.findClass("Util") != null && window.icon == R.drawable.ic_error_outline_24dp }

        // Exactly one style span covers "public", so the keyword carries a single colour.
        assertEquals(1, text.getSpans(text.indexOf("public"), text.indexOf("public") + 6, CharacterStyle::class.java).size)
        val errors = window.marks(6).flatMap { it.symbols }.map { (it.data as Problem).getMessage() }
        assertEquals(listOf("Type mismatch: cannot convert from String to int"), errors)
        app.screenshot("java-editor")

        window.editorView.editor.requestFocus()
        // The cursor goes onto the empty line inside run, just after the first of the two
        // newlines.
        Selection.setSelection(text, text.indexOf("\n\n    }") + 1)
        app.type("        shape.s")
        val list = shadowOf(app.activity.application).latestListPopupWindow.listView!!
        // The popup offers only sides, the one member of Shape that starts with "s".
        assertEquals(listOf("sides : int"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(list.getChildAt(0), 0, 0)
        app.type(";")
        assertEquals("        shape.sides;", text.lines()[7])

        // The window's Hierarchy action, run as its menu item runs it.
        JavaEditorWindow::class.java.getDeclaredMethod("Hierarchy").apply { isAccessible = true }.invoke(window)
        app.idle()
        val tree = window.context.getWindow(JavaHierarchyWindow::class.java)!!.asView()!!.find<TreeView>()!!
        val rows = { (0 until tree.childCount).map { tree.getChildAt(it) as ChildView } }
        // The rows are the class, its constructor, the field and the method, in source order.
        assertEquals(listOf("Main", "Main", "util", "run"), rows().map { it.node.name })
        text.insert(text.indexOf("    void run"), "    int size() { return 0; }\n")
        // The tree does not follow edits by itself; Refresh rebuilds it, and it then lists the
        // added size method.
        app.click("Refresh")
        app.screenshot("java-hierarchy")
        assertEquals(listOf("Main", "Main", "util", "run", "size"), rows().map { it.node.name })
        // Row 3 is run, and clicking it selects the text at "run(".
        rows()[3].performClick()
        app.idle()
        assertEquals(text.indexOf("run("), Selection.getSelectionStart(text))

        window.longPressLine(5)
        assertEquals(listOf(R.drawable.ic_breakpoint_24dp), window.marks(5).map { it.icon })
        assertEquals(listOf(Breakpoint(window.file!!, 5)), window.project!!.breakpoints)
        window.longPressLine(5)
        assertEquals(emptyList<Any>(), window.marks(5))
        assertEquals(emptyList<Any>(), window.project!!.breakpoints)

        // Ctrl+Alt+O offers the imports that the index knows.
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
            // A key down and a key up of O with Ctrl and Alt held open the import dialog.
            app.activity.dispatchKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_O, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_ALT_ON))
        app.idle()
        val dialog = ShadowDialog.getShownDialogs().filter { it.isShowing }.single() as android.app.AlertDialog
        // The index offers com.other.Util as the first choice for the unresolved Util.
        assertEquals("com.other.Util", dialog.listView.adapter.getItem(0))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertEquals("import com.other.Util;", text.lines()[1])

        // An empty file has no class to outline: the Hierarchy window says so.
        text.clear()
        // With the text empty there is no class to build a tree from, so refresh shows a toast
        // instead.
        window.context.getWindow(JavaHierarchyWindow::class.java)!!.refresh()
        assertEquals("Make sure the source code is syntactically correct", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun androidDocsOpenTheTypesPage() {
        // View holds OnClickListener, so the listener's page is named View.OnClickListener, and
        // its method and View's field become anchors on their class's page.
        val view = JavaClass("View", null, "android.view")
        val listener = JavaClass("OnClickListener", view, "android.view")
        val onClick = JavaMethod("onClick", listener, "void", listOf(JavaMethod.Parameter("v", JavaMethod.Type("android.view.View"))))
        // Only the part after "reference/" is compared, so where the docs are hosted does not
        // matter.
        val urls = listOf(listener, onClick, JavaField("FOCUS_UP", view, "int")).map { node ->
            shadowOf(AndroidDocsWindow().apply { init(app.context); setNode(node) }.webView).lastLoadedUrl.substringAfter("reference/")
        }
        assertEquals(listOf("android/view/View.OnClickListener.html", "android/view/View.OnClickListener.html#onClick(android.view.View)",
            "android/view/View.html#FOCUS_UP"), urls)
    }

    @Test
    fun androidProjectGetsItsRFromAapt() {
        // aapt links against the platform's resources in $ALIF_LIB/android.jar: this host's are Debian's.
        Files.createSymbolicLink(File(AppContext.lib, "android.jar").toPath(),
            File("/usr/share/android-framework-res/framework-res.apk").toPath())
        val root = File(app.activity.filesDir, "Demo")
        AndroidTemplates.createProject(app.activity, "Demo", "com.example.demo", "MainActivity", "main", "34", "21", root)
        // A project closed before its aapt step ends starts no index thread.
        val closed = AndroidProject.open(app.context, root)!!.apply { close() }
        // An index thread is named "Index " plus the name of the index's database file, which lets
        // the test look for it among the live threads.
        val indexing = { Thread.getAllStackTraces().keys.any { it.name == "Index " + closed.index.databaseFile().name } }
        app.idle(30) { File(root, "gen/com/example/demo/R.java").exists() }
        // The idle ends early if that thread starts within its bound of 3, and the assert then
        // fails.
        app.idle(3, indexing)
        assertFalse(indexing())
        val window = open(File(root, "src/com/example/demo/MainActivity.java"))
        val index = window.project!!.index
        app.idle(30) { index.findClass("com.example.demo.R") != null }
        // For this template the generated R holds just the attr, layout and string classes.
        assertEquals(listOf("attr", "layout", "string"), index.findClass("com.example.demo.R")!!.members().map { it.name }.sorted())
    }
}
