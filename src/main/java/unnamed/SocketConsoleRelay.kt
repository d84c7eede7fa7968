package unnamed

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket

class SocketConsoleRelay : Debugger() {

    /**
     * Blocks until one client connects on loopback port debugPort, then hands its streams to
     * attach.
     */
    fun acceptConnection() {
        val socketServer = ServerSocket(debugPort, 50, InetAddress.getLoopbackAddress())
        // Only one debuggee connects; the port is freed for the next debug run.
        val socket = socketServer.use { it.accept() }
        socket.use { attach(
            it.getInputStream(),
            it.getOutputStream()) }
    }

    override fun relay(inputStream: InputStream, outputStream: OutputStream) {
        // echo everything received to stdout until the stream ends
        while (true) {
            // Reads one byte at a time. -1 marks the end of the stream.
            val read = inputStream.read()
            if (read == -1) break
            print(read.toChar())
        }
    }
}
