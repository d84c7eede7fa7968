/*
 * Opens a SocketConsoleRelay twice in a row on debugPort and connects to it over loopback, to show
 * that each run can listen on the port again after the last one ended.
 */
package unnamed

import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertNull
import org.junit.Test

class SocketConsoleRelayTest {
    @Test
    fun eachDebugRunCanListenOnThePortAgain() {
        // Two rounds show that the first relay leaves the port free for the second.
        repeat(2) {
            var failure: Throwable? = null
            val accepting = thread { runCatching { SocketConsoleRelay().acceptConnection() }.onFailure { failure = it } }
            var socket: Socket? = null
            // Connecting is retried until the relay listens, and stops if the accepting thread
            // dies first.
            while (socket == null && accepting.isAlive) {
                socket = try {
                    Socket(InetAddress.getLoopbackAddress(), debugPort)
                } catch (e: ConnectException) {
                    Thread.sleep(20)
                    null
                }
            }
            // The written line reaches the relay, and use closes the socket.
            socket?.use { it.getOutputStream().write("run\n".toByteArray()) }
            accepting.join(5000)
            // A failure is caught on the relay's thread and checked here, where an assertion can
            // fail the test.
            assertNull(failure)
        }
    }
}
