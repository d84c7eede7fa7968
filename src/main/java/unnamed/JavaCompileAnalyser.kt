package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.editor.java.JavaEditorWindow
import com.daltalin.ide.Analyser
import com.daltalin.ide.Problem
import com.daltalin.ide.Project
import com.daltalin.packagemanager.PackageManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.regex.Pattern

public open class JavaCompileAnalyser(editor: JavaEditorWindow, private val project: Project? = null) :
    Analyser<JavaEditorWindow>(editor) {

    /**
     * Joins every entry of the project's libs directory with ':', so entries a.jar and b.jar give
     * '<dir>/libs/a.jar:<dir>/libs/b.jar'. Returns null when the directory is missing or has no
     * entries, so no -classpath flag is passed. Needs a non-null project.
     */
    private fun getLibsClasspath(): String? {
        val project = this.project!!

        // list the files in the libs directory
        val libDir = File(project.directory, "libs")
        if (!libDir.exists()) {
            return null
        }

        val libJars = libDir.listFiles()
        if (libJars.isEmpty()) {
            return null
        }

        val classpath = StringBuilder()
        for (lib in libJars) {
            classpath.append(lib.path).append(':')
        }
        // The loop leaves one ':' too many; there is at least one entry here, so there is always
        // one to drop.
        classpath.deleteCharAt(classpath.length - 1)

        return classpath.toString()
    }

    /**
     * Needs a project; given to ecj as -sourcepath so classes elsewhere in src resolve.
     */
    protected open fun sourcepath(): String = project!!.directory.path + "/src"

    /**
     * The class library the code is checked against in place of the running Java's, if any.
     */
    protected open fun bootclasspath(): String? = null

    /**
     * Does nothing unless ecj is installed. InterruptedException is dropped and other failures are
     * only printed, so a failed run never reaches setProblems.
     */
    override fun analyse() {
        if (!PackageManager.isInstalled("ecj")) {
            return
        }

        try {
            if (project != null)
                compileWithSourcepath()
            else compileWithoutSourcepath()
        } catch (e: InterruptedException) {
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun compileWithSourcepath() {
        val uri = editor.uri

        // generate tmp directory to compile in
        val tmpSrc =
            File(AppContext.tmp, editor.hashCode().toString() + "/" + uri.lastPathSegment)
        // A folder named by the editor's hash code keeps editors from overwriting each other's
        // copies. The file keeps the URI's last segment, e.g. Main.java, because ecj expects a
        // public class in a file of the same name.
        tmpSrc.parentFile.mkdirs()

        // copy program to compile
        val src = editor.text.toString().toByteArray(TextCharsets.charset)
        // The editor's current text, unsaved edits included, is what gets compiled, not the file
        // on disk.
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
        // -8 selects the Java 8 source level and -d none writes no class files, so ecj only
        // reports problems.
        args.add("ecj")
        args.add("-8")
        args.add("-d")
        args.add("none")

        args.add("-sourcepath")
        args.add(sourcepath())
        // A non-null bootclasspath from a subclass replaces the default class library.
        bootclasspath()?.let { args.addAll(listOf("-bootclasspath", it)) }

        val classpath = getLibsClasspath()
        if (classpath != null) {
            args.add("-classpath")
            args.add(classpath)
        }

        args.add(tmpSrc.path)
        val process = AppContext.execute(*args.toTypedArray())


        // parse errors
        val processOutput = ByteArrayOutputStream()
        try {
            FileUtils.copy(process.getInputStream(), processOutput)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Waited for once its output is read, so a long report can't fill the pipe and stall it.
        process.waitFor()


        val problemMatcher = Pattern.compile(
            "\\d+\\. (WARNING|ERROR) in (.+?) \\(at line (\\d+)\\)(?:.|\\n)+?\\^+\\n(.+)"
        ).matcher(processOutput.toString())

        val problems = ArrayList<Problem>()


        while (problemMatcher.find()) {
            val path = problemMatcher.group(2)
            if (path != tmpSrc.path) continue // only highlight errors for the current file

            val line = Integer.parseInt(problemMatcher.group(3)) - 1
            val message = problemMatcher.group(4)

            val type: Problem.Type
            when (problemMatcher.group(1)) {
                "WARNING" -> type = Problem.Type.WARNING
                "ERROR" -> type = Problem.Type.ERROR
                else -> throw IllegalArgumentException("Unknown problem type " + problemMatcher.group(1))
            }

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

    /**
     * Same steps as compileWithSourcepath, but ecj gets only the copied file, with no sourcepath,
     * classpath or bootclasspath.
     */
    private fun compileWithoutSourcepath() {
        val uri = editor.uri

        // generate tmp directory to compile in
        val tmpSrc =
            File(AppContext.tmp, editor.hashCode().toString() + "/" + uri.lastPathSegment)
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
        args.add("ecj")
        args.add("-8")
        args.add("-d")
        args.add("none")

        args.add(tmpSrc.path)
        val process = AppContext.execute(*args.toTypedArray())


        // parse errors
        val processOutput = ByteArrayOutputStream()
        try {
            FileUtils.copy(process.getInputStream(), processOutput)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        process.waitFor()


        val problemMatcher = Pattern.compile(
            "\\d+\\. (WARNING|ERROR) in (.+?) \\(at line (\\d+)\\)(?:.|\\n)+?\\^+\\n(.+)"
        ).matcher(processOutput.toString())

        val problems = ArrayList<Problem>()


        while (problemMatcher.find()) {
            val path = problemMatcher.group(2)
            if (path != tmpSrc.path) continue // only highlight errors for the current file

            val line = Integer.parseInt(problemMatcher.group(3)) - 1
            val message = problemMatcher.group(4)

            val type: Problem.Type
            when (problemMatcher.group(1)) {
                "WARNING" -> type = Problem.Type.WARNING
                "ERROR" -> type = Problem.Type.ERROR
                else -> throw IllegalArgumentException("Unknown problem type " + problemMatcher.group(1))
            }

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
