/*
 * Defines port 7200, on which SocketConsoleRelay listens on loopback.
 */
package unnamed

val debugPort = 7200
