package com.daltalin.terminal

import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalViewTest {
    private val session = TermSession("", System.getProperty("java.io.tmpdir"), System.getenv())
    private val view = TerminalView(RuntimeEnvironment.getApplication(), session, null)

    private fun key(code: Int) = view.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    private fun type(text: String) {
        for (event in KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            if (event.action == KeyEvent.ACTION_DOWN) view.onKeyDown(event.keyCode, event)
        }
    }

    @After
    fun finish() = session.finish()

    @Test
    fun typedKeysReachTheShell() {
        type("x")
        key(KeyEvent.KEYCODE_DEL)
        type("echo ok")
        key(KeyEvent.KEYCODE_ENTER)
        waitUntil("ok") { session.hasLine("ok") }
        key(KeyEvent.KEYCODE_DPAD_UP)
        waitUntil("the echoed arrow") { (0 until session.screen.rows).any { "^[[A" in session.screen.getLine(it) } }
    }

    @Test
    fun ctrlLatchSendsAControlCode() {
        type("echo ready; sleep 100")
        key(KeyEvent.KEYCODE_ENTER)
        waitUntil("ready") { session.hasLine("ready") }
        Thread.sleep(200)
        view.toggleCtrl()
        type("c")
        type("echo after")
        key(KeyEvent.KEYCODE_ENTER)
        waitUntil("after") { session.hasLine("after") }
    }

    @Test
    fun theViewSizeIsThePseudoTerminalSize() {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 300)
        val size = "${session.screen.rows} ${session.screen.columns}"
        type("stty size")
        key(KeyEvent.KEYCODE_ENTER)
        waitUntil(size) { session.hasLine(size) }
    }
}
