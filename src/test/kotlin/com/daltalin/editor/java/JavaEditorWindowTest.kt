package com.daltalin.editor.java

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Selection
import android.text.style.CharacterStyle
import android.view.ViewGroup
import com.daltalin.app.core.AppActivity
import com.daltalin.tree.ChildView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * A Java file in a project: highlighted, completed from the project's index and outlined by its
 * Hierarchy window; imports offered from the index.
 */
@RunWith(RobolectricTestRunner::class)
class JavaEditorWindowTest {
    private lateinit var controller: ActivityController<AppActivity>
    private lateinit var window: JavaEditorWindow
    private lateinit var root: File

    private fun idle(seconds: Int = 0, done: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun source(path: String, text: String) = File(root, "src/$path").apply { parentFile!!.mkdirs(); writeText(text) }

    @Before
    fun openEditor() {
        controller = Robolectric.buildActivity(AppActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val installing = controller.get()
        idle(60) { controller.get() !== installing }
        root = File(controller.get().filesDir, "project")
        source("com/example/Shape.java", "package com.example;\npublic class Shape {\n    public int sides;\n}\n")
        source("com/other/Util.java", "package com.other;\npublic class Util {}\n")
        val main = source("com/example/Main.java", "package com.example;\n\npublic class Main {\n    private int count;\n" +
            "    public Main() {}\n    void run(Shape shape) {\n        \n    }\n}\n")
        window = JavaEditorWindow(Uri.fromFile(main))
        window.init(controller.get().appContext)
        window.open()
        val index = window.project!!.index
        idle(20) { index.findClass("Util") != null }
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    private fun type(text: String) = text.forEach { window.editorView.insertText(it.toString()) }

    @Test
    fun highlightsAndCompletesAMemberFromTheIndex() {
        val text = window.text
        idle(1)
        assertTrue(text.getSpans(text.indexOf("public"), text.indexOf("public") + 6, CharacterStyle::class.java).isNotEmpty())

        Selection.setSelection(text, text.indexOf("        \n") + 8)
        type("shape.s")
        idle()
        val list = shadowOf(controller.get().application).latestListPopupWindow.listView!!
        assertEquals(listOf("sides : int"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals("        shape.sides", text.lines()[6])
    }

    @Test
    fun hierarchyListsMembersAndJumpsToOne() {
        JavaEditorWindow::class.java.getDeclaredMethod("Hierarchy").apply { isAccessible = true }.invoke(window)
        idle()
        val hierarchy = window.context.getWindow(JavaHierarchyWindow::class.java)!!
        val tree = ((hierarchy.asView() as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val rows = (0 until tree.childCount).map { tree.getChildAt(it) as ChildView }
        assertEquals(listOf("Main", "Main", "count", "run"), rows.map { it.node.name })
        rows.last().performClick()
        idle()
        assertEquals(window.text.indexOf("run("), Selection.getSelectionStart(window.text))
    }

    @Test
    fun importOffersClassesOfTheIndex() {
        window.text.insert(window.text.indexOf("    private"), "    Util util;\n")
        JavaEditorWindow::class.java.getDeclaredMethod("Import").apply { isAccessible = true }.invoke(window)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("com.other.Util", dialog.listView.adapter.getItem(0))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("import com.other.Util;", window.text.lines()[1])
    }
}
