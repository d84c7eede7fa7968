/*
 * Drives each New ▸ template dialog end to end under Robolectric: a private action is invoked by
 * reflection, a folder is chosen through the path button, fields are typed and Save is clicked.
 * The test then checks the files on disk and the windows the app has open. start makes a fresh App
 * and close closes it, so windows, dialogs and preferences never carry over between tests. pick
 * must run after action has shown the dialog and before Save, because it clicks buttons inside
 * that dialog. The compile and XML checks prove that the written sources and resources can be used
 * as they are.
 */
package com.daltalin.templates

import android.net.Uri
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import com.daltalin.app.core.App
import com.daltalin.editor.EditorWindow
import com.daltalin.layouteditor.LayoutEditorWindow
import com.qamar.terminal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.w3c.dom.Element
import unnamed.findProjectRoot
import unnamed.FileMenuModule
import unnamed.PrefStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import javax.tools.ToolProvider
import javax.xml.parsers.DocumentBuilderFactory

/**
 * The template dialogs as FileMenuModule opens them (its New ▸ actions, run as ActionItem runs
 * them; this build hides them with @Build): the folder picked through the FileDialog, the files
 * written there and the main file opened through ACTION_VIEW.
 */
@RunWith(RobolectricTestRunner::class)
class TemplateDialogsTest {
    /**
     * Assigned in start before every test; lateinit because App is only built once the Robolectric
     * environment is up.
     */
    private lateinit var app: App

    @Before
    fun start() {
        app = App()
    }

    @After
    fun close() {
        // The guard matters if App() threw in start: reading an unassigned lateinit would throw
        // again and hide the first failure.
        if (::app.isInitialized) app.close()
    }

    /** Runs the New ▸ action as ActionItem.runOnClick does: the @Action method by reflection. */
    private fun action(name: String) {
        // The module is taken from the app's service registry, so the action runs on the same
        // instance the menus use.
        val module = app.context.getService(FileMenuModule::class.java)
        // getDeclaredMethod with no parameter types finds only a no-argument method, and
        // isAccessible is needed because @Action methods are private, as ActionScannerTest
        // requires.
        FileMenuModule::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(module)
        // Letting the app go idle shows the dialog before view looks it up.
        app.idle()
    }

    /** A view of the top dialog shown. */
    private fun <T : TextView> view(id: Int): T = ShadowDialog.getShownDialogs().last { it.isShowing }.findViewById(id)

    /**
     * Writes into an EditText of the top showing dialog; view throws if no dialog is showing.
     */
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    /** Picks the folder with the path button: the FileDialog shows the last folder and selects it. */
    private fun pick(folder: File, pathId: Int = R.id.path) {
        // The folder must exist so folder.list() below is non-null and the FileDialog can list it.
        folder.mkdirs()
        // save commits the preference before the click, so the FileDialog reads the new folder and
        // not an earlier one.
        PrefStore(app.context, "application").apply { putString("com.qamar.filemanager.key.current_file", folder.path); save() }
        // The names are snapshotted so the check after the clicks proves that picking a folder
        // writes nothing into it.
        val before = folder.list()!!.toSet()
        // The first click opens the FileDialog from the template dialog; the second accepts the
        // folder it shows.
        app.click("Select folder")
        app.click("Select")
        // The path field is R.id.path for single-file dialogs and R.id.project_path for project
        // dialogs.
        assertEquals(folder.path, view<TextView>(pathId).text.toString())
        assertEquals(before, folder.list()!!.toSet())
    }

    /**
     * Layout XML opens in LayoutEditorWindow, which keeps a File, while EditorWindow keeps a Uri,
     * so both kinds are matched.
     */
    private fun assertOpened(file: File) = assertTrue("$file is not open", app.context.windows.any {
        (it is EditorWindow && it.uri == Uri.fromFile(file)) || (it is LayoutEditorWindow && it.file == file)
    })

    @Test
    fun webPageStyleScriptAndProjectAreWrittenInThePickedFolderAndOpened() {
        val dir = File(app.context.filesDir, "web")
        // The three single-file dialogs share the name field and write name.extension, so one loop
        // covers them all in the same folder.
        for ((name, extension) in listOf("NewPage" to "html", "NewCSSStyle" to "css", "NewJavaScript" to "js")) {
            action(name)
            pick(dir)
            type(R.id.name, "about")
            app.click("Save")
            val file = File(dir, "about.$extension")
            // A non-zero length shows that template content was written, not just an empty file.
            assertTrue(file.length() > 0)
            assertOpened(file)
        }
        // The page template puts the typed name into the title.
        assertTrue("<title>about</title>" in File(dir, "about.html").readText())

        // A web project becomes a folder named after the project, and its index.html is the file
        // that is opened.
        action("NewWebProject")
        pick(dir, R.id.project_path)
        type(R.id.project_name, "site")
        app.click("Save")
        assertTrue("<title>site</title>" in File(dir, "site/index.html").readText())
        assertOpened(File(dir, "site/index.html"))
    }

    @Test
    fun javaProjectClassAndInterfaceCompileInTheirPackageAndMainPrints() {
        val dir = File(app.context.filesDir, "java")
        // The Java project lays out demo/src with the package as nested folders, com.ex becoming
        // com/ex, next to an empty demo/libs.
        action("NewJavaProject")
        pick(dir, R.id.project_path)
        type(R.id.project_name, "demo")
        type(R.id.project_package, "com.ex")
        app.click("Save")
        val src = File(dir, "demo/src")
        assertTrue(File(dir, "demo/libs").isDirectory)
        assertOpened(File(src, "com/ex/Main.java"))
        for ((name, type) in listOf("NewClass" to "Shape", "NewInterface" to "Runner")) {
            action(name)
            // Picking the package folder fills the package field from the path under src, so
            // src/com/ex gives com.ex without typing it.
            pick(File(src, "com/ex"))
            assertEquals("com.ex", view<EditText>(R.id.class_package).text.toString())
            type(R.id.name, type)
            app.click("Save")
            assertOpened(File(src, "com/ex/$type.java"))
        }

        val out = File(dir, "classes")
        val sources = src.walk().filter { it.isFile }.map { it.path }.toList().toTypedArray()
        // javac compiles every generated source into classes; run returns 0 only on success, and
        // the null streams make it use the standard ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.path, *sources))
        assertTrue(File(out, "com/ex/Shape.class").isFile && File(out, "com/ex/Runner.class").isFile)
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // System.out is swapped to capture what Main prints, and the finally block restores it
        // even if loading or invoking throws.
        System.setOut(PrintStream(printed))
        try {
            // A loader over the output folder loads Main, and main is invoked with a null receiver
            // because it is static.
            URLClassLoader(arrayOf(out.toURI().toURL())).loadClass("com.ex.Main")
                    .getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
        } finally {
            System.setOut(stdout)
        }
        assertTrue(printed.toString().isNotBlank())
    }

    @Test
    fun androidProjectActivityServiceAndLayoutAreWrittenAsAndroidProjectReadsThem() {
        val dir = File(app.context.filesDir, "android")
        action("NewAndroidProject")
        pick(dir, R.id.project_path)
        // Every field is filled, so the project is built from these values and not from the
        // dialog's defaults.
        for ((id, text) in listOf(R.id.project_name to "app", R.id.app_name to "Demo", R.id.project_package to "com.ex.app",
                R.id.project_activity_name to "Main", R.id.project_layout_name to "main", R.id.project_min_sdk to "21")) type(id, text)
        app.click("Save")
        val project = File(dir, "app")
        val pack = File(project, "src/com/ex/app")
        assertOpened(File(pack, "Main.java"))
        // findProjectRoot, walking up from Main.java, must land on the project folder itself.
        assertEquals(project, findProjectRoot(File(pack, "Main.java")))
        for (name in listOf("assets", "libs", "gen")) assertTrue(name, File(project, name).isDirectory)
        val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val manifest = xml.parse(File(project, "AndroidManifest.xml")).documentElement
        assertEquals("com.ex.app", manifest.getAttribute("package"))
        val sdk = manifest.getElementsByTagName("uses-sdk").item(0) as Element
        assertEquals("21", sdk.getAttribute("android:minSdkVersion"))
        // The target SDK is written as the running platform's SDK_INT, while the minimum comes
        // from the field.
        assertEquals(Build.VERSION.SDK_INT.toString(), sdk.getAttribute("android:targetSdkVersion"))
        // The activity name is relative, ".Main", and the manifest's package attribute resolves
        // it.
        assertEquals(".Main", (manifest.getElementsByTagName("activity").item(0) as Element).getAttribute("android:name"))
        assertTrue("setContentView(R.layout.main);" in File(pack, "Main.java").readText())
        assertEquals("LinearLayout", xml.parse(File(project, "res/layout/main.xml")).documentElement.tagName)
        // textContent joins every text node under the root, so "Demo" must be the only text in
        // strings.xml.
        assertEquals("Demo", xml.parse(File(project, "res/values/strings.xml")).documentElement.textContent.trim())

        for ((name, fields) in listOf("NewActivity" to listOf(R.id.name to "Second", R.id.label to "Second screen"),
                "NewService" to listOf(R.id.name to "Worker"))) {
            action(name)
            pick(pack)
            // For a folder under src the package comes from the folders below src, so
            // src/com/ex/app gives com.ex.app.
            assertEquals("com.ex.app", view<EditText>(R.id.activity_package).text.toString())
            for ((id, text) in fields) type(id, text)
            app.click("Save")
            // The first field of each pair is the name, so the class file is name.java in the
            // picked package folder.
            val file = File(pack, fields[0].second + ".java")
            assertTrue(file.readText().startsWith("package com.ex.app;"))
            assertOpened(file)
        }
        // A source set's java folder itself keeps the package, whose folders the class goes into
        action("NewActivity")
        pick(File(project, "src/main/java"))
        assertEquals("com.ex.app", view<EditText>(R.id.activity_package).text.toString())
        for ((id, text) in listOf(R.id.name to "Third", R.id.label to "Third")) type(id, text)
        app.click("Save")
        // The class lands in the package's folders under the java folder, not directly in the
        // folder that was picked.
        assertTrue(File(project, "src/main/java/com/ex/app/Third.java").readText().startsWith("package com.ex.app;"))
        action("NewLayout")
        // A layout is picked by its res/layout folder, and it is a LinearLayout like the project's
        // main layout.
        pick(File(project, "res/layout"))
        type(R.id.name, "second")
        app.click("Save")
        assertEquals("LinearLayout", xml.parse(File(project, "res/layout/second.xml")).documentElement.tagName)
        assertOpened(File(project, "res/layout/second.xml"))
    }

    @Test
    fun eachDialogRefusesAnEmptyOrTakenNameAndWritesNothing() {
        // The folder sits under src/com/ex, so the class, activity and service dialogs find a
        // package without an error.
        val dir = File(app.context.filesDir, "refuse/src/com/ex")
        // Project dialogs and the web project create folders, so a Taken folder makes the name
        // taken for them too.
        File(dir, "Taken").mkdirs()
        for (extension in listOf("html", "css", "js", "java", "xml")) File(dir, "Taken.$extension").writeText("old")
        // Paths with contents, folders mapped to "", are snapshotted so the final check proves no
        // dialog created or overwrote anything.
        val before = dir.walk().map { it.path to (if (it.isFile) it.readText() else "") }.toList()
        // The preference is seeded once, without pick, so every dialog opens on this folder and
        // checks names against it.
        PrefStore(app.context, "application").apply { putString("com.qamar.filemanager.key.current_file", dir.path); save() }
        for ((action, empty, taken) in listOf(
                Triple("NewPage", "Name is empty", "File already exists"),
                Triple("NewCSSStyle", "Name is empty", "File already exists"),
                Triple("NewJavaScript", "Name is empty", "File already exists"),
                Triple("NewWebProject", "Name is already taken", "Name is already taken"),
                Triple("NewJavaProject", "Required field", "Project name already taken"),
                Triple("NewClass", "Name can't be empty", "File already exists"),
                Triple("NewInterface", "Name can't be empty", "File already exists"),
                Triple("NewAndroidProject", "Required field", "Project name already taken"),
                Triple("NewActivity", "Enter a name", "Name already taken"),
                Triple("NewService", "Enter a name", "Name already taken"),
                Triple("NewLayout", "Name is empty", "Name already taken"))) {
            action(action)
            val dialog = ShadowDialog.getShownDialogs().last { it.isShowing }
            // Every dialog whose action contains "Project", NewWebProject included, has its name
            // in R.id.project_name.
            val name = view<EditText>(if ("Project" in action) R.id.project_name else R.id.name)
            for (id in listOf(R.id.project_package, R.id.app_name, R.id.project_activity_name, R.id.project_layout_name, R.id.label))
                // Fields a dialog lacks come back null from findViewById and are skipped; filling
                // the rest with "a" leaves the name as the only failing field.
                dialog.findViewById<EditText>(id)?.setText("a")
            for ((text, message) in listOf("" to empty, "Taken" to taken)) {
                name.setText(text)
                // Clearing the toasts keeps a toast from the previous attempt from being taken as
                // this attempt's message.
                ShadowToast.reset()
                app.click("Save")
                // A dialog reports the fault either as a toast or as the name field's error, so
                // the toast is read first and the error only when there is none.
                assertEquals(action, message, ShadowToast.getTextOfLatestToast() ?: name.error?.toString())
                // A refused Save must leave the dialog open.
                assertTrue(action, dialog.isShowing)
            }
            // Cancel dismisses the dialog, so the next action's dialog is the top showing one.
            app.click("Cancel")
        }
        assertEquals(before, dir.walk().map { it.path to (if (it.isFile) it.readText() else "") }.toList())
    }
}
