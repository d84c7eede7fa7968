/*
 * Turns a callback object into a permission request code.
 */
package unnamed

object RequestCodes {

    /**
     * The callback's hash cut to its low 16 bits, the only request codes that
     * ActivityCompat.requestPermissions accepts.
     */
    fun of(callback: Any): Int = callback.hashCode() and 0xffff
}
