package com.daltalin.terminal

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Waits for the session's output and exit, which reach the main looper from its reader thread. */
internal fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Whether a line shows the text, after the prompt that the shell may print before output typed ahead. */
internal fun TermSession.hasLine(text: String) =
        (0 until screen.rows).any { screen.getLine(it).trimEnd().replace(Regex("^([#$] )*"), "") == text }

@RunWith(RobolectricTestRunner::class)
class TermSessionTest {
    private var exited = false
    private val listener = object : TermSession.OnProcessExitListener {
        override fun onProcessExit() {
            exited = true
        }
    }
    private lateinit var session: TermSession

    private fun start(command: String) {
        session = TermSession(command, System.getProperty("java.io.tmpdir"), System.getenv())
        session.setProcessExitListener(listener)
    }

    @After
    fun finish() = session.finish()

    @Test
    fun theShellRunsOnAPseudoTerminal() {
        start("echo hello; tty")
        waitUntil("hello") { session.hasLine("hello") }
        waitUntil("the tty") { (0 until session.screen.rows).any { session.screen.getLine(it).startsWith("/dev/pts/") } }
    }

    @Test
    fun exitCallsTheListener() {
        start("exit 3")
        waitUntil("the exit") { exited }
    }

    @Test
    fun terminateStopsARunningCommand() {
        start("sleep 100")
        Thread.sleep(300)
        session.terminate()
        waitUntil("the exit") { exited }
    }

    @Test
    fun aFinishedSessionCallsNoListener() {
        start("")
        session.finish()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(exited)
    }
}
