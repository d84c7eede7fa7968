package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.editor.javascript.JavaScriptEditorWindow
import com.daltalin.ide.Analyser
import com.daltalin.ide.Problem
import com.daltalin.packagemanager.PackageManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.regex.Pattern

public class RhinoCompileAnalyser(editor: JavaScriptEditorWindow) :
    Analyser<JavaScriptEditorWindow>(editor) {

    override fun analyse() {
        if (!PackageManager.isInstalled("rhino")) {
            return
        }

        try {
            compileWithRhino()
        } catch (e: InterruptedException) {
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun compileWithRhino() {
        val uri = editor.uri

        // generate tmp directory to compile in
        val tmpSrc =
            File(AppContext.tmp, editor.hashCode().toString() + "/" + uri.lastPathSegment)
        // The copy sits in a folder named by the editor's hash code and keeps the URI's last
        // segment as its file name.
        tmpSrc.parentFile.mkdirs()

        // copy program to compile
        val src = editor.text.toString().toByteArray(TextCharsets.charset)
        val srcStream = ByteArrayInputStream(src)
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(tmpSrc)
            FileUtils.copy(srcStream, out)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }


        // compile the file
        val args = ArrayList<String>(5)
        // -opt -1 selects the interpreter, -w turns on warnings, -strict adds strict checks and -f
        // precedes the script path.
        args.add("rhino")
        args.add("-opt")
        args.add("-1")
        args.add("-w")
        args.add("-strict")
        args.add("-f")

        args.add(tmpSrc.path)
        val process = AppContext.execute(*args.toTypedArray())


        // parse errors; the output is read before waiting, so a full pipe can't stall rhino
        val processOutput = ByteArrayOutputStream()
        try {
            FileUtils.copy(process.getInputStream(), processOutput)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        process.waitFor()


        val problemMatcher = Pattern.compile(
            "js: (warning: )?\"(.*?)\", line (\\d+): (.*)"
        ).matcher(processOutput.toString())

        val problems = ArrayList<Problem>()


        while (problemMatcher.find()) {
            val path = problemMatcher.group(2)
            if (path != tmpSrc.path) continue // only highlight errors for the current file

            val line = Integer.parseInt(problemMatcher.group(3)) - 1
            val message = problemMatcher.group(4)
            // Drops rhino's summary message starting 'Compilation produced' so it is not shown as
            // a problem.
            if (message.startsWith("Compilation produced")) continue

            val type: Problem.Type
            type = if (problemMatcher.group(1) != null)
                Problem.Type.WARNING
            else Problem.Type.ERROR

            problems.add(Problem(type, message, uri, line))
        }

        // parse TODO
        var line = 0
        val todoMatcher =
            Pattern.compile("(todo)|\n", Pattern.CASE_INSENSITIVE).matcher(editor.text)
        while (todoMatcher.find()) {
            if (todoMatcher.group(1) != null) {
                problems.add(Problem(Problem.Type.TODO, "TODO", uri, line))
            } else {
                line++
            }
        }

        setProblems(problems)
    }
}
