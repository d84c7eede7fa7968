/*
 * Fits the Java analyser to an Android project by giving it the project's source and generated
 * folders and, for the boot classpath, the Android library.
 */
package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.editor.java.JavaEditorWindow
import com.daltalin.ide.android.AndroidProject
import java.io.File

/**
 * Checks a file of an Android project: its generated sources (R) are in reach too, and the code is
 * checked against the Android library where one is installed.
 */
class AndroidCompileAnalyser(editor: JavaEditorWindow, private val project: AndroidProject) :
    JavaCompileAnalyser(editor, project) {

    /**
     * Two roots joined by ':', e.g. /p/app gives /p/app/src:/p/app/gen.
     */
    override fun sourcepath(): String = "${project.directory.path}/src:${project.directory.path}/gen"

    /**
     * Null when AppContext.lib holds no android.jar file.
     */
    override fun bootclasspath(): String? = File(AppContext.lib, "android.jar").takeIf { it.isFile }?.path
}
