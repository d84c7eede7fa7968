/*
 * Wraps the activity as a context, starts a command server, fills the shared static paths and
 * device fields, then builds the intent, window and service managers. Most instance methods hand
 * their work on to those managers or to the activity. Constructing IntentManager stores it in
 * intentManager; windowManager and serviceManager are lateinit, so reading one before it is set
 * throws. The companion first takes its values from environment variables, then the init block
 * replaces them. getEnvironment passes those values on to processes started with execute.
 */
package com.daltalin.app.core

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import com.daltalin.app.ui.Window
import com.daltalin.app.ui.WindowManager
import com.daltalin.app.util.CommandServer
import unnamed.BaseModule
import java.io.File
import java.io.IOException

/**
 * Registering as a destroy listener ties the command server's lifetime to the activity.
 */
class AppContext(val activity: AppActivity) : ContextWrapper(activity), AppActivity.OnDestroyListener {

    lateinit var serviceManager: ServiceManager
    lateinit var intentManager: IntentManager
    lateinit var windowManager: WindowManager
    private val commandServer: CommandServer

    /**
     * Counts acquireService calls not yet matched by releaseService.
     */
    private var serviceRefCount = 0

    init {
        activity.addDestroyListener(this)
        commandServer = CommandServer(this)
        commandServer.start()
        // These assignments overwrite the companion's environment-seeded values, e.g. filesDir
        // ".../files" gives home ".../files/alif" and bin ".../files/alif/bin".
        root = activity.filesDir.canonicalFile.absolutePath
        home = "$root/alif"
        userHome = "$home/home"
        bin = "$home/bin"
        lib = "$home/lib"
        etc = "$home/etc"
        cache = activity.cacheDir.absolutePath
        tmp = "$home/tmp"
        apiLevel = Build.VERSION.SDK_INT
        cpuAbi = Build.CPU_ABI
        cpuAbi2 = Build.CPU_ABI2
        port = commandServer.port.toString()

        // Looks up terminalPackage rather than this context's own package name; getApplicationInfo
        // throws NameNotFoundException if that package is not installed.
        val applicationInfo = packageManager.getApplicationInfo(terminalPackage, 0)
        apkPath = applicationInfo.sourceDir
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Split APK paths are appended with colons, e.g. "base.apk:split_a.apk", so apkPath
            // can hold more than one path.
            applicationInfo.splitSourceDirs?.forEach { apkPath += ":$it" }

        }

        // The results are discarded; each constructor is called only for what it does with the
        // context it is given.
        IntentManager(this)
        WindowManager(this)
        ServiceManager(this)
    }

    val services: List<BaseModule>
        get() = serviceManager.services

    fun <T : BaseModule> getService(
            c: Class<T>
    ): T = serviceManager.getService(
            c
    )

    val windows: List<Window>
        get() = windowManager.allWindows

    fun <T : Window> getWindow(
            c: Class<T>
    ): T? = windowManager.findWindow(
            c
    )

    fun <T : Window> findWindows(
            c: Class<T>
    ): Collection<T> = windowManager.findWindows(
            c
    )

    fun addWindow(window: Window) {
        windowManager.showWindow(window)
    }

    fun resolveReceiver(intent: Intent) = intentManager.resolve(intent)

    fun resolveReceiver(action: String, data: Uri) = intentManager.resolve(action, data)

    fun resolveReceiver(action: String, file: File) = intentManager.resolve(action, file)

    fun startActivityForResult(
            intent: Intent,
            listener: (resultCode: Int, data: Intent?) -> Unit
    ) = activity.startActivityWithResult(
            intent,
            listener
    )

    /**
     * True only when the result equals PERMISSION_GRANTED.
     */
    fun hasPermission(permission: String) = checkPermission(permission) ==
            PackageManager.PERMISSION_GRANTED

    fun checkPermission(permission: String) =
            ContextCompat.checkSelfPermission(this, permission)

    fun requestPermission(
            permission: String,
            callback: (result: Int) -> Unit
    ) {
        // Only the second argument of the activity's callback reaches the caller.
        activity.requestPermissions(arrayOf(permission)) { _, i ->
            callback(i)
        }
    }

    fun addFirstRunListener(listener: AppActivity.OnFirstRunListener) {
        activity.addFirstRunListener(listener)
    }

    fun addPauseListener(listener: AppActivity.OnPauseListener) {
        activity.addPauseListener(listener)
    }

    fun addResumeListener(listener: AppActivity.OnResumeListener) {
        activity.addResumeListener(listener)
    }

    fun addDestroyListener(listener: AppActivity.OnDestroyListener) {
        activity.addDestroyListener(listener)
    }

    override fun onDestroy() {
        commandServer.stop()
    }

    /**
     * Starts AppService only when the count is zero; later calls only increment, e.g. two acquires
     * give a count of 2 with one start.
     */
    fun acquireService() {
        if (serviceRefCount > 0) {
            serviceRefCount++

            return
        }
        startService(Intent(this, AppService::class.java))
        serviceRefCount++
    }

    /**
     * Stops AppService when the count is 1 or less, e.g. from 2 the first release leaves 1 and the
     * second stops the service and leaves 0.
     */
    fun releaseService() {
        if (serviceRefCount > 1) {
            serviceRefCount--

            return
        }
        stopService(Intent(this, AppService::class.java))
        serviceRefCount--
    }

    /**
     * Static fields start from environment variables, so a process launched with getEnvironment
     * sees the same paths.
     */
    companion object {
        val terminalPackage: String = "com.qamar.terminal"
        var root: String? = System.getenv("ALIF_ROOT")
            private set
        var home: String? = System.getenv("ALIF_HOME")
            private set
        var userHome: String? = System.getenv("HOME")
            private set
        var bin: String? = System.getenv("ALIF_BIN")
            private set
        var lib: String? = System.getenv("ALIF_LIB")
            private set
        /**
         * Built from home when the class loads; the instance init block replaces etc and tmp with
         * values derived from filesDir.
         */
        var etc: String = "$home/etc"
            private set
        var cache: String? = System.getenv("ALIF_CACHE")
            private set
        var tmp: String = "$home/tmp"
            private  set
        var apkPath: String? = System.getenv("ALIF_APK")
            private set
        var cpuAbi: String? = System.getenv("CPU_ABI")
            private set
        var cpuAbi2: String? = System.getenv("CPU_ABI2")
            private set
        var apiLevel: Int = 0
            private set
        var port: String? = System.getenv("ALIF_PORT")
            private set

        /**
         * API_LEVEL must be an integer; toInt throws NumberFormatException otherwise.
         */
        init {
            val api = System.getenv("API_LEVEL")
            if (api != null)
                apiLevel = api.toInt()
        }

        /** The directory that holds "alif" (and a legacy "qamar"). */
        fun getDataStorage() = root

        /** Where the app's data is installed; scratch files are written beside its contents. */
        fun getInstallDir() = home

        /**
         * With a null directory, ProcessBuilder uses the current process's working directory.
         */
        fun execute(vararg command: String) = execute(null, *command)

        fun execute(workingDirectory: File?, vararg command: String): Process {
            // Copies the array, so rewriting the first element leaves the caller's array
            // unchanged; an empty command fails at cmds[0].
            val cmds = arrayOf(*command)
            // A program found under bin gets its absolute path, e.g. "ls" becomes "$bin/ls";
            // otherwise the name is resolved through PATH.
            if (File(bin, cmds[0]).exists())
                cmds[0] = "$bin/${cmds[0]}"

            val builder = ProcessBuilder(*cmds)

            val environment = builder.environment()
            environment.putAll(getEnvironment())
            builder.directory(workingDirectory)
            // Merges stderr into stdout, so the caller reads one stream.
            builder.redirectErrorStream(true)

            return try {
                builder.start()
            } catch (e: IOException) {
                // IOException is rethrown unchecked, so callers do not have to declare it.
                throw RuntimeException(e)
            }

        }

        /**
         * Copies this process's environment, then overrides it. Each value is published under both
         * an ALIF_ and a QAMAR_ name.
         */
        fun getEnvironment(): Map<String, String?> {
            val map = HashMap<String, String?>()

            map.putAll(System.getenv())



            map["HOME"] = userHome
            map["ANDROID_DATA"] = "$home/var"
            map["ALIF_ROOT"] = root
            map["ALIF_HOME"] = home
            map["ALIF_BIN"] = bin
            map["ALIF_LIB"] = lib
            map["TEMP"] = tmp
            map["ALIF_CACHE"] = cache
            map["ALIF_APK"] = apkPath
            map["ALIF_PACKAGE"] = terminalPackage
            map["ALIF_PORT"] = port

            // Puts bin first and home/test last, e.g. "/system/bin" becomes
            // "$bin:/system/bin:$home/test".
            map["PATH"] = "$bin:${map["PATH"]}:$home/test"
            map["QAMAR_ROOT"] = root
            map["QAMAR_HOME"] = home
            map["QAMAR_BIN"] = bin
            map["QAMAR_LIB"] = lib
            map["TEMP"] = tmp
            map["QAMAR_CACHE"] = cache
            map["QAMAR_APK"] = apkPath
            map["QAMAR_PACKAGE"] = terminalPackage
            map["QAMAR_PORT"] = port
            // Any existing LD_LIBRARY_PATH stays in front; lib and the fixed lib directory are
            // appended after it.
            if (map["LD_LIBRARY_PATH"] != null)
                map["LD_LIBRARY_PATH"] = map["LD_LIBRARY_PATH"] + ":" + lib+":/data/data/com.qamar.terminal/lib"
            else map["LD_LIBRARY_PATH"] = lib+":/data/data/com.qamar.terminal/lib"


            // maxMemory is in bytes; integer division gives whole MiB, e.g. 268435456 gives
            // "256M".
            val max = Runtime.getRuntime().maxMemory() / 1024 / 1024

            map["MAX_MEMORY"] = "${max}M"
            try {
                map["API_LEVEL"] = apiLevel.toString()
                map["CPU_ABI"] = cpuAbi
                map["CPU_ABI2"] = cpuAbi2
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            return map
        }
    }
}
