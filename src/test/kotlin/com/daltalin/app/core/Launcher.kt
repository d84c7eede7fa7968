package com.daltalin.app.core

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches AppActivity as Android does, lets the first-launch install run and the
 * activity recreate, then writes target/screen.png and prints the open windows.
 * Run with: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName("com.daltalin.app.core.AppActivity") as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        val installing = controller.get()

        // The install runs on a background thread and recreates the activity on the main one.
        val deadline = System.currentTimeMillis() + 60_000
        while (controller.get() === installing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        check(activity !== installing) { "The install did not finish" }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val appContext = activityClass.getMethod("getAppContext").invoke(activity)
        val windowManager = appContext.javaClass.getMethod("getWindowManager").invoke(appContext)
        val windows = windowManager.javaClass.getMethod("getAllWindows").invoke(windowManager) as List<*>
        println("Open windows:")
        for (window in windows) {
            val title = window!!.javaClass.getMethod("getTitle").invoke(window)
            val main = window.javaClass.getMethod("isMainWindow").invoke(window)
            println("  ${window.javaClass.simpleName} \"$title\"" + if (main == true) " (main window)" else "")
        }
        controller.pause().stop().destroy()
    }
}
