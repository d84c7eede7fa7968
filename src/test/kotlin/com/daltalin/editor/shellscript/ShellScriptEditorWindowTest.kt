/*
 * Opens a shell script through the ACTION_VIEW receiver and checks the colours of its comment,
 * command and string, indentation inside if and fi, and the Run action. Run is refused with a
 * toast until the first line is the Android shebang. While the text is unsaved, Run asks for
 * confirmation before the console runs the file and prints its output.
 */
package com.daltalin.editor.shellscript

import android.content.Intent
import android.graphics.Color
import android.text.Selection
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import com.daltalin.console.ConsoleWindow
import com.daltalin.editor.code.colorAt
import com.daltalin.terminal.waitForLine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellScriptEditorWindowTest {

    @Test
    fun scriptIsHighlightedIndentedAndRunInTheConsole() {
        val app = App()
        val file = File(AppContext.userHome, "hello.sh").apply { writeText("# greeting\necho 'hi'\n") }
        app.context.resolveReceiver(Intent.ACTION_VIEW, file)
        app.idle()
        val window = app.context.windows.single { it is ShellScriptEditorWindow } as ShellScriptEditorWindow
        val text = window.text
        assertEquals(Color.GRAY, text.colorAt(0))
        // colorAt checks the command word echo, then a character inside the quoted string, one
        // past its opening quote.
        assertEquals(-16777088, text.colorAt(text.indexOf("echo")))
        assertEquals(-16744448, text.colorAt(text.indexOf("'hi'") + 1))

        // Without the shebang Android needs, Run only says so.
        app.action(window, "Run")
        assertEquals("In android use #!/system/bin/sh as the shebang", ShadowToast.getTextOfLatestToast())

        window.editorView.editor.requestFocus()
        Selection.setSelection(text, text.length)
        app.type("if true; then\necho x\nfi\n")
        // The line after "then" is indented by four spaces, and "fi" goes back to the start of its
        // line.
        assertEquals("# greeting\necho 'hi'\nif true; then\n    echo x\nfi\n", text.toString())

        // Unsaved, Run asks first, then runs the file through runscript in the console.
        Selection.setSelection(text, 0)
        app.type("#!/system/bin/sh\n")
        app.action(window, "Run")
        app.confirm("File not saved!.\nAre you sure you want to continue.")
        val console = app.context.getWindow(ConsoleWindow::class.java)!!
        // The "hi" that echo prints shows that the script ran in the console.
        app.waitForLine(console, "hi")
        app.screenshot("shellscript-run")
        app.close()
    }
}
