/*
 * Listens on the loopback interface for one-line commands from local processes and runs them
 * through the FileManager service. The constructor binds the first free port from 7000 to 7099 and
 * builds the listener thread. start() runs the thread, and stop() closes the socket, which makes
 * accept throw a SocketException and ends the loop. Each connection carries one command, a name
 * with optional arguments after the first space, and gets back one string reply. An instance can
 * be started only once; after stop, start throws.
 */
package com.daltalin.app.util

import android.util.Log
import com.daltalin.app.core.AppContext
import com.daltalin.filemanager.FileManager
import unnamed.FileUtils
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException

class CommandServer(private val appContext: AppContext) {
    private val serverSocket: ServerSocket
    private val listenerThread: Thread
    var port: Int = 0
        private set

    init {
        var socket: ServerSocket? = null

        // Ports are tried in order and the first successful bind wins, so if 7000 and 7001 are
        // taken, port ends at 7002. If all hundred fail, socket stays null and the constructor
        // throws.
        for (i in 0..99) {
            port = i + 7000
            try {
                // Backlog 50, bound to loopback only, so only processes on the same device can
                // connect.
                socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
            } catch (e: Exception) {
                e.printStackTrace()
                continue
            }

            break
        }

        if (socket == null) {
            throw IllegalStateException("Couldn't open a server socket")
        }
        serverSocket = socket

        listenerThread = Thread(object : Runnable {
            override fun run() {
                while (true) {
                    try {
                        handleConnection()
                    } catch (e: SocketException) {
                        // A SocketException after stop() is the expected shutdown and is not
                        // logged; the thread ends either way.
                        if (!serverSocket.isClosed) {
                            e.printStackTrace()
                        }
                        break
                    } catch (e: Exception) {
                        // Other errors, such as an unknown command or an I/O failure, are logged
                        // and followed by a one-second pause, so repeated failures do not loop
                        // without a break.
                        e.printStackTrace()
                        try {
                            Thread.sleep(1000)
                        } catch (ignored: InterruptedException) {}
                    }
                }
            }
        })
    }

    fun start() {
        if (serverSocket.isClosed) {
            throw IllegalStateException("This instance has already been stopped")
        }
        listenerThread.start()
    }

    fun stop() {
        serverSocket.close()
    }

    private fun handleConnection() {
        val socket = serverSocket.accept()
        if (socket == null) return

        // Closed on every path, also when the command is unknown or fails.
        try {
            val input = socket.getInputStream()
            val command = FileUtils.readString(input)

            var name = command
            var args = ""
            // Example: "open /a/b c" gives name "open" and args "/a/b c". Without a space, the
            // whole command is the name and args stays empty.
            if (name.contains(' ')) {
                val idx = name.indexOf(' ')
                name = command.substring(0, idx)
                args = command.substring(idx).trim()
            }

            Log.i(TAG, "command $name, args $args")

            val message: String = when (name) {
                "open" -> openFile(args)
                "contenturi" -> toContentUri(args)
                else -> throw IllegalArgumentException("Unknown command $name")
            }

            val output = socket.getOutputStream()
            FileUtils.writeString(message, output)
        } finally {
            socket.close()
        }
    }

    private fun toContentUri(args: String): String {
        val fileManager = appContext.getService(FileManager::class.java)
        val file = fileInHome(args)
        return fileManager.getUriForFile(file).toString()
    }

    private fun openFile(args: String): String {
        val fileManager = appContext.getService(FileManager::class.java)
        val file = fileInHome(args)
        fileManager.openFile(file)
        // "open" replies with an empty string, while "contenturi" replies with the URI text.
        return ""
    }

    /**
     * Any local process can connect, so only a path inside the app's home (ALIF_HOME, the folder
     * its shell works in) is taken; links and ".." are resolved for the check.
     */
    private fun fileInHome(path: String): File {
        val file = File(path)
        // The !! throws if the home is not set.
        if (!file.canonicalFile.startsWith(File(AppContext.home!!).canonicalFile))
            throw IllegalArgumentException("Not in the app's home: $path")
        // The path is returned as given, not in its canonical form.
        return file
    }

    companion object {
        private val TAG = CommandServer::class.java.simpleName
    }
}
