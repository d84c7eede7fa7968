/*
 * Opens a project's layout XML through the ACTION_VIEW receiver and waits until the layout
 * editor's rendered preview holds the layout's TextView text. It then runs Edit and checks that an
 * XML editor window opens with the file's exact text.
 */
package com.daltalin.layouteditor

import android.content.Intent
import android.widget.TextView
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.find
import com.daltalin.editor.markup.XmlEditorWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LayoutEditorWindowTest {

    @Test
    fun layoutOfAProjectOpensAsAPreviewAndEditSwitchesToItsXml() {
        val app = App()
        // aapt links against the platform's resources in $ALIF_LIB/android.jar: this host's are Debian's.
        File(AppContext.lib, "android.jar").takeUnless { it.exists() }?.let {
            Files.createSymbolicLink(it.toPath(), File("/usr/share/android-framework-res/framework-res.apk").toPath())
        }
        val project = File(AppContext.userHome, "app")
        // The manifest gives the project its package; the layout sits under res/layout of the same
        // folder.
        File(project, "AndroidManifest.xml").apply { parentFile!!.mkdirs() }
            .writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.app\"/>\n")
        val layout = File(project, "res/layout/main.xml").apply { parentFile!!.mkdirs() }
        layout.writeText("""<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"
            android:layout_width="match_parent" android:layout_height="match_parent">
            <TextView android:layout_width="wrap_content" android:layout_height="wrap_content" android:text="Hello layout"/>
            </LinearLayout>
            """.trimIndent())

        app.context.resolveReceiver(Intent.ACTION_VIEW, layout)
        val window = app.context.getWindow(LayoutEditorWindow::class.java)!!
        fun preview() = window.getContent()?.find<TextView> { it.text.toString() == "Hello layout" }
        // Building the preview takes a while, so this wait is long.
        app.idle(60) { preview() != null }
        assertTrue(preview() != null)
        app.screenshot("layout-preview")

        app.action(window, "Edit")
        val editor = app.context.windows.single { it is XmlEditorWindow } as XmlEditorWindow
        assertTrue(editor.isOpen)
        // The editor must show the file unchanged.
        assertEquals(layout.readText(), editor.text.toString())
        app.close()
    }
}
