/*
 * Writes starter files for new web, Java and Android projects. Every file goes through
 * writeTemplate, which creates the parent folders and replaces any file already there, and steps
 * that only make folders go through makeFolders. The objects differ only in the text they write:
 * HTML pages, CSS and script stubs, Java classes with an optional package line, and an Android
 * project built from a manifest, an activity, a layout and a strings file.
 */
package unnamed

import android.content.Context
import java.io.File

/**
 * The texts the template dialogs write (com.daltalin.templates). Each call writes its files,
 * creating their folders, and throws an IOException when a file can't be written.
 */
private fun writeTemplate(file: File, text: String) {
    // The result of mkdirs is ignored; if the folder still does not exist, writeText throws
    // instead.
    file.parentFile?.mkdirs()
    // Replaces any existing content and writes the text as UTF-8.
    file.writeText(text)
}

/** Makes the folders below parent; true when all of them are there. */
private fun makeFolders(parent: File, vararg names: String) = names.all { File(parent, it).run { mkdirs() || isDirectory } }

/**
 * An empty package means the default package, so no line is written; com.example gives "package
 * com.example;" followed by a blank line.
 */
private fun packageLine(pack: String) = if (pack.isEmpty()) "" else "package $pack;\n\n"

/**
 * The title appears both in the head and as the page heading, and it is inserted as given, without
 * HTML escaping.
 */
private fun page(title: String) = """<!DOCTYPE html>
<html>
<head>
    <meta charset="utf-8">
    <title>$title</title>
</head>
<body>
    <h1>$title</h1>
</body>
</html>
"""

/**
 * Holds an empty vertical LinearLayout that fills its parent, used both by createLayout and by the
 * Android project.
 */
private const val LAYOUT = """<?xml version="1.0" encoding="utf-8"?>
<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"
    android:layout_width="match_parent"
    android:layout_height="match_parent"
    android:orientation="vertical">

</LinearLayout>
"""

object WebTemplates {

    /** An HTML page titled with the file's name. */
    fun createWebPage(context: Context, file: File) = writeTemplate(file, page(file.nameWithoutExtension))

    fun createStyleSheet(file: File) = writeTemplate(file, "body {\n    margin: 0;\n}\n")

    /**
     * The script starts in strict mode.
     */
    fun createScript(file: File) = writeTemplate(file, "\"use strict\";\n\n")

    /** The project folder with its index.html. */
    fun createWebProject(context: Context, folder: File) = writeTemplate(File(folder, "index.html"), page(folder.name))
}

object JavaTemplates {

    /** The project folder with the src and libs folders a JavaProject indexes. */
    fun prepareProject(folder: File): Boolean = makeFolders(folder, "src", "libs")

    /**
     * withMain adds a main method that prints a greeting; without it, the class body is one empty
     * line.
     */
    fun createClass(context: Context, pack: String, name: String, withMain: Boolean, file: File) {
        val main = if (!withMain) "\n" else """
    public static void main(String[] args) {
        System.out.println("Hello, world!");
    }
"""
        // The name is written as given, and Java requires a public class to match its file's name.
        writeTemplate(file, packageLine(pack) + "public class $name {\n$main}\n")
    }

    fun createInterface(context: Context, pack: String, name: String, file: File) =
        writeTemplate(file, packageLine(pack) + "public interface $name {\n\n}\n")
}

object AndroidTemplates {

    /**
     * Shared by createActivity and createProject; body is a single statement placed after
     * super.onCreate.
     */
    private fun activity(pack: String, name: String, body: String) = packageLine(pack) + """import android.app.Activity;
import android.os.Bundle;

public class $name extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        $body
    }
}
"""

    /** An Activity titled with the label. */
    fun createActivity(context: Context, pack: String, name: String, label: String, file: File) =
        writeTemplate(file, activity(pack, name, "setTitle(\"$label\");"))

    /**
     * onBind returns null, so the service can be started but not bound.
     */
    fun createService(context: Context, pack: String, name: String, file: File) = writeTemplate(file, packageLine(pack) + """import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class $name extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
""")

    fun createLayout(context: Context, file: File) = writeTemplate(file, LAYOUT)

    /**
     * The project as AndroidProject builds it: AndroidManifest.xml, src/<package>/<activity>.java
     * showing res/layout/<layout>.xml, res/values/strings.xml with app_name, and the assets, libs and
     * gen folders.
     */
    fun createProject(context: Context, appName: String, pack: String, activityName: String, layoutName: String,
                      targetSdk: String, minSdk: String, folder: File): Boolean {
        // Values are inserted into the XML unescaped; the activity is named relative to the
        // package with a leading dot and is exported as the launcher entry.
        writeTemplate(File(folder, "AndroidManifest.xml"), """<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="$pack">

    <uses-sdk android:minSdkVersion="$minSdk" android:targetSdkVersion="$targetSdk" />

    <application android:label="@string/app_name">
        <activity android:name=".$activityName" android:exported="true">
            <intent-filter>
                <action android:name="android.intent.action.MAIN" />
                <category android:name="android.intent.category.LAUNCHER" />
            </intent-filter>
        </activity>
    </application>
</manifest>
""")
        // The package becomes a folder path, so com.example and MainActivity give
        // src/com/example/MainActivity.java.
        writeTemplate(File(folder, "src/" + pack.replace('.', '/') + "/$activityName.java"),
            activity(pack, activityName, "setContentView(R.layout.$layoutName);"))
        // The layout goes through createLayout, so the project's layout is the same as the
        // standalone template.
        createLayout(context, File(folder, "res/layout/$layoutName.xml"))
        writeTemplate(File(folder, "res/values/strings.xml"), """<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="app_name">$appName</string>
</resources>
""")
        // Only the folder step decides the result; a file that cannot be written throws before
        // this point instead of returning false.
        return makeFolders(folder, "assets", "libs", "gen")
    }
}
