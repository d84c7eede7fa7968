/*
 * Checks the app's command server over a raw loopback socket: contenturi turns a file under the
 * app's home into a content URI that the app's resolver serves.
 */
package com.daltalin.app.util

import android.net.Uri
import com.daltalin.app.core.App
import com.daltalin.app.core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommandServerTest {

    @Test
    fun contentUriAnswersOnTheExportedPort() {
        val app = App()
        // The port is read from the environment the app exports as ALIF_PORT.
        val port = AppContext.getEnvironment()["ALIF_PORT"]!!.toInt()
        val reply = Socket(InetAddress.getLoopbackAddress(), port).use {
            // One newline-terminated command line goes in and one line of reply is read back.
            it.getOutputStream().write("contenturi ${AppContext.etc}/text/about.html\n".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }
        val about = File(AppContext.etc, "text/about.html")
        assertTrue(reply.startsWith("content://"))
        // Reading the returned URI through the resolver must give the file's exact text.
        assertEquals(about.readText(), app.context.contentResolver.openInputStream(Uri.parse(reply))!!.reader().readText())
        // A path outside the app's home (here the saved windows beside it) gets no answer.
        assertEquals("", app.command("contenturi ${AppContext.root}/var/wm/0"))
        app.close()
    }
}
