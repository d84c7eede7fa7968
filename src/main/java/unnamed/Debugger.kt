/*
 * Connects to a debuggee through a pair of streams; attach only hands them on to the subclass's
 * relay.
 */
package unnamed

import java.io.InputStream
import java.io.OutputStream

/**
 * Talks to a program being debugged over its streams.
 */
abstract class Debugger {
    /**
     * Relays between the debuggee's streams until its input ends.
     */
    fun attach(inputStream: InputStream, outputStream: OutputStream) {
        relay(inputStream, outputStream)
    }

    /**
     * Runs on the caller's thread and blocks it until the relaying is done.
     */
    abstract fun relay(inputStream: InputStream, outputStream: OutputStream)
}
