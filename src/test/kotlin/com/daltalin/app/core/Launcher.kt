/*
 * Runs as a single JUnit test so the Robolectric runner provides the Android environment; it
 * asserts nothing beyond App's own startup check.
 */
package com.daltalin.app.core

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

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
        val app = App()
        app.screenshot("screen")
        println("Open windows:")
        for (window in app.context.windows) {
            println("  ${window.javaClass.simpleName} \"${window.title}\"" + if (window.isMainWindow) " (main window)" else "")
        }
        // With no titles, menu() only opens the window menu, so its titles can be printed.
        app.menu()
        println("Window menu: " + app.menuTitles())
        app.close()
    }
}
