package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import javax.tools.ToolProvider
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class TemplatesTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun javaProjectClassesCompileInTheirPackageAndMainPrints() {
        val project = File(folder.root, "demo")
        assertTrue(JavaTemplates.prepareProject(project))
        assertTrue(File(project, "libs").isDirectory)
        val src = File(project, "src")
        JavaTemplates.createClass(context, "com.ex", "Main", true, File(src, "com/ex/Main.java"))
        JavaTemplates.createInterface(context, "com.ex", "Shape", File(src, "com/ex/Shape.java"))
        JavaTemplates.createClass(context, "", "Plain", false, File(src, "Plain.java"))

        val out = folder.newFolder("classes")
        val sources = src.walk().filter { it.isFile }.map { it.path }.toList()
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.path, *sources.toTypedArray()))
        assertTrue(File(out, "com/ex/Shape.class").isFile && File(out, "Plain.class").isFile)

        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(printed))
        try {
            URLClassLoader(arrayOf(out.toURI().toURL())).loadClass("com.ex.Main")
                    .getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
        } finally {
            System.setOut(stdout)
        }
        assertTrue(printed.toString().isNotBlank())
    }

    @Test
    fun androidProjectHasTheFilesAndFoldersAndroidProjectBuilds() {
        val project = File(folder.root, "app")
        assertTrue(AndroidTemplates.createProject(context, "Demo", "com.ex.app", "Main", "main", "34", "16", project))

        val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val manifest = xml.parse(File(project, "AndroidManifest.xml")).documentElement
        assertEquals("com.ex.app", manifest.getAttribute("package"))
        val sdk = manifest.getElementsByTagName("uses-sdk").item(0) as org.w3c.dom.Element
        assertEquals("16", sdk.getAttribute("android:minSdkVersion"))
        assertEquals("34", sdk.getAttribute("android:targetSdkVersion"))
        val activity = manifest.getElementsByTagName("activity").item(0) as org.w3c.dom.Element
        assertEquals(".Main", activity.getAttribute("android:name"))

        val source = File(project, "src/com/ex/app/Main.java")
        assertEquals(project, findProjectRoot(source))
        val text = source.readText()
        assertTrue(text.startsWith("package com.ex.app;") && "setContentView(R.layout.main);" in text)
        assertEquals("LinearLayout", xml.parse(File(project, "res/layout/main.xml")).documentElement.tagName)
        assertEquals("Demo", xml.parse(File(project, "res/values/strings.xml")).documentElement.textContent.trim())
        for (name in listOf("assets", "libs", "gen")) assertTrue(name, File(project, name).isDirectory)
    }

    @Test
    fun webProjectAndPageAreTitledByTheirNames() {
        WebTemplates.createWebProject(context, File(folder.root, "site"))
        assertTrue("<title>site</title>" in File(folder.root, "site/index.html").readText())
        WebTemplates.createWebPage(context, File(folder.root, "pages/about.html"))
        assertTrue("<title>about</title>" in File(folder.root, "pages/about.html").readText())
    }
}
