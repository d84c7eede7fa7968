/*
 * Boots the app's single activity and reports its lifecycle to registered listeners. onCreate
 * compares stored data-version and API-level preferences with current values. When they are
 * current, it inflates the slot layout, binds the app service and opens either the default windows
 * (first run) or the saved windows, then resolves the launch intent. Otherwise it shows a progress
 * dialog, hands the install steps to Clock.runAsync, records the new version keys and calls
 * recreate(), which brings onCreate back to the ready path. Permission and activity results are
 * sent to callbacks stored here, and pause, resume, destroy and first-run events go to
 * ListenerSets.
 */
package com.daltalin.app.core

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat

import com.daltalin.app.ui.ConfirmationDialog
import com.daltalin.app.ui.WindowManager
import com.daltalin.browser.BrowserDialog
import com.daltalin.browser.BrowserWindow
import com.daltalin.editor.java.JavaEditorWindow
import com.daltalin.filemanager.FileManager
import com.daltalin.jsconsole.JSConsoleWindow
import com.daltalin.packagemanager.PackageManager
import com.daltalin.terminal.TerminalWindow
import com.daltalin.ui.Action
import com.kobakei.ratethisapp.RateThisApp
import com.qamar.terminal.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Comparator
import java.util.HashMap
import java.util.HashSet

import unnamed.ArrayUtils
import unnamed.Clock
import unnamed.FileUtils
import unnamed.ListenerSet
import unnamed.Permissions
import unnamed.PrefStore
import unnamed.RequestCodes
import unnamed.ZipUtils

class AppActivity : Activity() {

    /**
     * Assigned first thing in onCreate; the windowManager getter reads through it, so no window
     * call may run before that.
     */
    lateinit var appContext: AppContext
    private val windowManager
            get() = appContext.windowManager

    private lateinit var preferences: PrefStore
    lateinit var contentView: ViewGroup
        private set
    private lateinit var progressDialog: ProgressDialog
    /**
     * True only after the ready branch of onCreate finishes, and reset in onDestroy; onNewIntent
     * uses it to choose between deferring an intent and resolving it.
     */
    private var ready: Boolean = false

    private var resumed: Boolean = false

    /**
     * First-run listeners fire only from openDefaultWindows, after the default windows are saved;
     * the other three sets fire from the matching lifecycle overrides.
     */
    private val firstRunListeners = ListenerSet<OnFirstRunListener>()
    private val pauseListeners = ListenerSet<OnPauseListener>()
    private val resumeListeners = ListenerSet<OnResumeListener>()
    private val destroyListeners = ListenerSet<OnDestroyListener>()

    /**
     * Keyed by the callback itself, so a second request with the same lambda replaces its earlier
     * pending list; the value holds only the permissions that were not yet granted.
     */
    private val permissionCallbacks = HashMap<(name: String, result: Int) -> Unit, Array<String>>()
    /**
     * The request code sent with each launch is the listener's hashCode, which onActivityResult
     * uses to find the listener again.
     */
    private val activityResultListeners = HashSet<(result: Int, data: Intent?) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        resumed = true

        appContext = AppContext(this)
        preferences = PrefStore(this, "application")

        // Both stored values read 0 when absent, so a fresh install fails this test and installs.
        // An OS upgrade also fails it: a stored level of 28 on a device now at 29 sends the app
        // through install again.
        if (preferences.getInt("com.qamar.app.key.data_version", 0) >= 71
                && preferences.getInt("com.qamar.app.key.api_level", 0) >= Build.VERSION.SDK_INT) {

            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.activity_app, null)
            contentView = view as ViewGroup

            // Slots are prepared before any window is created or restored in the branches below.
            windowManager.initSlots()
            appContext.acquireService()

            // A missing key counts as a first run; the flag is set to false and committed right
            // after, so later launches take the restore branch.
            if (preferences.getBoolean("com.qamar.app.key.first_run", true)) {
                extractWorkspaceArchive()
                openDefaultWindows()

                preferences.put("com.qamar.app.key.first_run", false)
                preferences.put("com.qamar.app.key.first_launch_time", System.currentTimeMillis())
                preferences.commit()

            } else {
                windowManager.restoreWindows()
            }

            val intent = intent
            if (intent != null) {
                appContext.intentManager.resolve(intent)
            }

            // The intent has been handled; clear it.
            setIntent(Intent())
            setTheme(R.style.AppTheme)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Tint the status bar with a darker primary color.
                val colorPrimary = resources.getColor(R.color.primaryColor)

                val hsv = FloatArray(3)
                Color.colorToHSV(colorPrimary, hsv)

                // Only brightness changes, while hue and saturation keep their values; a V of 1.0
                // becomes 0.8 and 0.5 becomes 0.4.
                hsv[2] *= 0.8f // 80% brightness.

                val darkenedColorPrimary = Color.HSVToColor(hsv)
                window.statusBarColor = darkenedColorPrimary
            }

            // Both branches call super.onCreate, which Activity requires; here it comes after the
            // theme and status bar are set and before the content view is attached.
            super.onCreate(savedInstanceState)

            setContentView(contentView)

            RateThisApp.onStart(this)
            RateThisApp.showRateDialogIfNeeded(this)

            ready = true

        } else {
            super.onCreate(savedInstanceState)
            // Runs after super.onCreate because it shows a dialog on this activity; contentView is
            // never assigned on this path.
            install()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // With no main slot, the whole activity is rebuilt; otherwise a fresh layout is inflated
        // for the new configuration only to see which optional slots it has.
        if (!windowManager.hasMainSlot) {
            recreate()

        } else {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.activity_app, null)
            val contentView = view as ViewGroup

            val hasLeftSlot = contentView.findViewById<View>(R.id.left_slot) != null
            val hasBottomSlot = contentView.findViewById<View>(R.id.bottom_slot) != null

            val hasLeftSlotOriginal = windowManager.hasSlot(WindowManager.SlotId.SLOT_LEFT)
            val hasBottomSlotOriginal = windowManager.hasSlot(WindowManager.SlotId.SLOT_BOTTOM)

            // The view tree is swapped only when the presence of the left or bottom slot differs.
            // For example, when the new layout has left_slot and the current windows do not, the
            // new layout replaces it and the slots are rebuilt.
            if (hasLeftSlot != hasLeftSlotOriginal || hasBottomSlot != hasBottomSlotOriginal) {
                this.contentView = contentView

                setContentView(contentView)
                windowManager.rebuildSlots()
            }
        }
    }

    // Functions.

    fun requestPermissions(permissions: Array<String>, callback: (name: String, result: Int) -> Unit) {
        // Find all the permission that is not granted.
        val permissionList = permissions.filter { Permissions.check(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED }.toTypedArray()

        // Nothing is requested if all permissions are already granted.
        if (permissionList.isNotEmpty()) {
            permissionCallbacks[callback] = permissionList

            // RequestCodes.of derives the code from the callback, but onRequestPermissionsResult
            // does not read that code back.
            ActivityCompat.requestPermissions(this, permissionList, RequestCodes.of(callback))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Callbacks are matched by permission name rather than by request code: any stored
        // callback whose pending list shares at least one name with this result is selected.
        val callbacks = permissionCallbacks.keys.filter { permissionCallbacks[it]!!.any { ArrayUtils.contains(permissions, it) } }

        if (callbacks.isEmpty()) {
            return
        }

        // Matched callbacks are removed before they run, so each stored request is answered once.
        callbacks.forEach { permissionCallbacks.remove(it) }

        // Pass the result of each permission to the callbacks.
        for (i in permissions.indices) {
            for (callback in callbacks) {
                // Each selected callback gets every permission in the result, not only the ones it
                // asked for. A callback waiting on CAMERA is called twice for a result covering
                // CAMERA and RECORD_AUDIO.
                callback(permissions[i], grantResults[i])
            }
        }
    }

    override fun <T : View> findViewById(id: Int): T? {
        // Searches the inflated app layout held in contentView rather than the window's decor
        // view.
        return contentView.findViewById(id)
    }

    fun startActivityWithResult(intent: Intent, listener: (result: Int, data: Intent?) -> Unit) {
        activityResultListeners += listener

        super.startActivityForResult(intent, listener.hashCode())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Finds the first listener whose hash equals the request code; it is removed before it is
        // invoked, so it fires at most once.
        val listener = activityResultListeners.find { it.hashCode() == requestCode }

        if (listener != null) {
            activityResultListeners -= listener

            listener(resultCode, data)
        }
    }

    public fun addFirstRunListener(listener: OnFirstRunListener) {
        firstRunListeners += listener
    }

    public fun addPauseListener(listener: OnPauseListener) {
        pauseListeners += listener
    }

    public fun addResumeListener(listener: OnResumeListener) {
        resumeListeners += listener
    }

    public fun addDestroyListener(listener: OnDestroyListener) {
        destroyListeners += listener
    }

    // Private methods.

    private fun openDefaultWindows() {
        // The main window is always created, initialised with appContext and opened before any
        // other default window.
        val mainWindow = windowManager.createMainWindow()

        mainWindow.init(appContext)
        mainWindow.open()

        when ("com.qamar.terminal") {
            "com.qamar.ide.web" -> {
                val file = File(AppContext.etc, "examples/example.html")

                val browserWindow = BrowserWindow()
                browserWindow.init(appContext)
                browserWindow.loadFile(file)
                browserWindow.open()

                val consoleWindow = JSConsoleWindow()
                consoleWindow.init(appContext)
                consoleWindow.open()

                browserWindow.show()
            }

            "com.qamar.editor.html" -> {
                appContext.resolveReceiver(Intent.ACTION_VIEW, File(AppContext.etc, "examples/example.html"))
            }

            "com.daltalin.ide", "com.qamar.ide", "com.qamar.ide.java" -> {
                val terminalWindow = TerminalWindow()
                terminalWindow.init(appContext)
                terminalWindow.open()

                appContext.resolveReceiver(Intent.ACTION_VIEW, File(AppContext.etc, "examples/Main.java"))
                appContext.resolveReceiver(Intent.ACTION_VIEW, File(AppContext.etc, "examples/Demo/src/com/example/demo/DemoActivity.java"))

                val editorWindow = appContext.getWindow(JavaEditorWindow::class.java)!!
                editorWindow.show()
            }

            "com.qamar.editor.shellscript" -> {
                val file = File(AppContext.userHome, "example.sh")

                FileUtils.write("#!/system/bin/sh\n\necho Hello, World!\n", file)
                file.setExecutable(true)

                appContext.resolveReceiver(Intent.ACTION_VIEW, file)
            }
        }

        // Saving here lets the next launch's restoreWindows bring back what the first run opened.
        windowManager.saveWindows()

        for (listener in firstRunListeners) {
            listener.onFirstRun()
        }
    }

    private fun install() {
        // Indeterminate and not cancelable, so the user cannot dismiss it while installation runs.
        progressDialog = ProgressDialog.show(this, "Installing...", "Just a moment إن شاء الله", true, false)

        Clock.runAsync {
            try {
                runInstallation()
            } catch (e: IOException) {
                // Only a full disk is handled: the dialog is closed, a toast is shown and the
                // activity finishes 1000 ms later. Any other IOException is rethrown.
                if (File(AppContext.home).usableSpace == 0L) {
                    Clock.runOnUiThread {
                        this@AppActivity.progressDialog.dismiss()

                        Clock.toast(this@AppActivity, "Device storage is full")
                    }

                    Clock.runDelayed(1000) { finish() }

                } else {
                    throw e
                }
            }
        }
    }

    /**
     * The version keys are written only after every step succeeds, so a failure leaves the old
     * values and install runs again on the next launch.
     */
    private fun runInstallation() {
        val startTime = Clock.now()

        try {
            linkAlifDirectory()
            extractDataArchive()
            prepareBinaries()
            linkJavaCrypto()
            writeLicensesPage()
            saveAppIcon()

            progressDialog.dismiss()

            preferences.put("com.qamar.app.key.data_version", 71)
            preferences.put("com.qamar.app.key.api_level", Build.VERSION.SDK_INT)
            preferences.flush()

            Clock.runOnUiThread { recreate() }

        } finally {
            // Pads the run to at least 3000 ms, so one taking 1200 ms sleeps 1800 ms. recreate()
            // has already been posted by then, and extractDataArchive pads itself to the same
            // length.
            if (Clock.now() - startTime < 3000) {
                Thread.sleep(3000 - (Clock.now() - startTime))
            }
        }
    }

    private fun linkAlifDirectory() {
        val dataStorage = AppContext.getDataStorage()
        val alifDirectory = File(dataStorage, "alif")
        val qamarDirectory = File(dataStorage, "qamar")

        // The link is made only when "alif" is missing and "qamar" exists, so an existing
        // directory or link is left alone. The output of ln is copied to stdout and waitFor blocks
        // until the process exits.
        if (!alifDirectory.exists() && qamarDirectory.exists()) {
            val process = AppContext.execute("ln", "-s", qamarDirectory.path, alifDirectory.path)
            val inputStream = process.inputStream
            FileUtils.copy(inputStream, System.out)

            process.waitFor()
        }
    }

    private fun extractDataArchive() {
        val startTime = System.nanoTime()

        val stream = assets.open("data.zip")

        try {
            ZipUtils.extract(stream, File(filesDir, "alif"))
        } finally {
            try {
                stream.close()
            } catch (e: IOException) {
                // Ignore.
            }
        }

        // Pads extraction to 3 s: 1.2e9 ns elapsed gives (3e9 - 1.2e9) / 1e6 = 1800 ms of sleep.
        val elapsedTime = System.nanoTime() - startTime
        val limitTime = 3000000000L

        if (elapsedTime < limitTime) {
            try {
                Thread.sleep((limitTime - elapsedTime) / 1000000)
            } catch (e: InterruptedException) {
                // Ignore.
            }
        }
    }

    /**
     * workspace.zip is optional: when the asset cannot be opened, the FileNotFoundException is
     * swallowed and nothing is extracted.
     */
    private fun extractWorkspaceArchive() {
        var stream: InputStream? = null

        try {
            stream = assets.open("workspace.zip")
            ZipUtils.extract(stream, File(AppContext.etc))

        } catch (e: FileNotFoundException) {
            // Ignore.

        } finally {
            try {
                stream?.close()
            } catch (e: IOException) {
                // Ignore.
            }
        }
    }

    private fun prepareBinaries() {
        // Give the binaries executable permissions.
        val dataDir = File(filesDir, "alif")

        for (binary in File(dataDir, "bin").listFiles()) {
            // The second argument false grants execute permission to all users, not only the
            // owner.
            binary.setExecutable(true, false)
        }

        val packagesDir = File(dataDir, "packages")

        // The packages are prepared before the directory is cleared.
        PackageManager.prepare(packagesDir)
        FileManager.clear(packagesDir)
    }

    private fun linkJavaCrypto() {
        // No link or copy is made when LD_LIBRARY_PATH is set.
        val overridden = System.getenv("LD_LIBRARY_PATH") != null


        if (!overridden) {
            // Prefer the 64-bit libjavacrypto.so when present.

            val lib = (if (File("/system/lib64/libjavacrypto.so").exists()) "/system/lib64" else "/system/lib")
            val javaCrypto = lib + "/libjavacrypto.so"

            // A symlink is tried first; when ln exits with a nonzero status, the library is copied
            // into AppContext.lib instead.
            if (AppContext.execute("ln", "-s", javaCrypto, AppContext.lib + "/libjavacrypto.so").waitFor() != 0) {
                AppContext.execute("cp", javaCrypto, AppContext.lib + "/libjavacrypto.so").waitFor()
            }
        }
    }

    private fun writeLicensesPage() {
        val licensing = File(AppContext.etc, "text/licenses")
        val sb = StringBuilder()

        // Entries are ordered case-insensitively by file name, using NameComparator.
        for (file in ArrayUtils.sorted(licensing.listFiles(), NameComparator())) {
            val href = "licenses/" + file.name
            var name = file.name
            // Separators become spaces before the name is cut at its first period:
            // "apache-commons_io.txt" becomes "apache commons io".
            name = name.replace('_', ' ').replace('-', ' ')
            val period = name.indexOf('.')
            if (period != -1) {
                name = name.substring(0, period)
            }

            sb.append("<a href=\"" + href + "\"><h4>" + name + "</h4></a>\n")
        }

        // $sb is filled in before trimIndent runs, and its later lines start at column zero, so
        // the shared indent is zero and the markup keeps its leading spaces.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
            <title>Third Party</title>
            </head>
            <body>
            <h3>This software may or may not contain the following third party software.<h3><br>
            $sb
            </body>
            </html>
        """.trimIndent()

        FileUtils.write(html, File(AppContext.etc, "text/third_party.html"))
    }

    private fun saveAppIcon() {
        val icon = resources.getDrawable(R.mipmap.ic_launcher)
        val bitmap = FileUtils.drawableToBitmap(icon)

        val file = File(AppContext.etc, "appicon.png")
        // use closes the stream even if compress throws; the quality value 100 does not affect PNG
        // output.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }


    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Acts on key-up, and only when the press was not canceled, so a canceled menu press falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && !event.isCanceled) {
            appContext.windowManager.showMenu()
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * Back never finishes the activity directly: it opens a confirmation dialog whose confirm
     * action calls finish(), and warns about unsaved windows when there are any.
     */
    override fun onBackPressed() {
        var message = "Are you sure you want to close this app."

        if (appContext.windowManager.hasUnsavedWindows()) {
            message += "\nYou still have some unsaved windows."
        }

        val dialog = ConfirmationDialog(appContext)
        dialog.setMessage(message)
        dialog.setOnConfirmedListener { finish() }
        dialog.open()
    }

    override fun onPause() {
        super.onPause()

        resumed = false

        for (listener in pauseListeners) {
            listener.onPaused()
        }
    }

    override fun onResume() {
        super.onResume()

        resumed = true

        for (listener in resumeListeners) {
            listener.onResumed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        resumed = false

        // The service is released before the destroy listeners run.
        appContext.releaseService()

        for (listener in destroyListeners) {
            listener.onDestroy()
        }

        // Clear the temporary folder.
        val tmpDir = File(AppContext.tmp)

        // The temporary folder is emptied and then created again, so it exists and is empty after
        // every destroy.
        FileManager.clear(tmpDir)
        tmpDir.mkdir()

        ready = false
    }

    @Action(title = R.string.action_about, order = 100)
    private fun About() {
        // Shows the bundled about.html from AppContext.etc in a BrowserDialog titled "About".
        val dialog = BrowserDialog(appContext)
        dialog.title = "About"
        dialog.setFile("${AppContext.etc}/text/about.html")
        dialog.open()
    }

    override fun onNewIntent(intent: Intent) {
        if (!ready) {
            // Before the ready path has finished, the intent is kept as the activity's intent so
            // onCreate can resolve it, for instance after install calls recreate().
            setIntent(intent)

        } else {
            appContext.resolveReceiver(intent)
        }
    }

    private class NameComparator : Comparator<File> {
        override fun compare(file1: File, file2: File): Int {
            // Names are lower-cased with the default locale before comparing, so "B.txt" sorts
            // after "a.txt".
            val name1 = file1.name.toLowerCase()
            val name2 = file2.name.toLowerCase()
            return compareValues(name1, name2)
        }
    }

    @Action(title = R.string.action_new, order = 1, id = R.id.action_group_new, subMenu = true)
    private fun New() {
    }

    @Action(title = R.string.action_show, order = 98, id = R.id.action_group_show, subMenu = true)
    private fun Show() {
    }

    companion object

    /**
     * These four listener interfaces are called from openDefaultWindows, onPause, onResume and
     * onDestroy in that order of declaration.
     */
    public interface OnFirstRunListener {
        fun onFirstRun()
    }

    public interface OnPauseListener {
        fun onPaused()
    }

    public interface OnResumeListener {
        fun onResumed()
    }

    public interface OnDestroyListener {
        fun onDestroy()
    }
}
