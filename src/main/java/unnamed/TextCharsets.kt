/*
 * Fixes the app's text encoding in one place, as UTF-8.
 */
package unnamed

import java.nio.charset.Charset

object TextCharsets {

    /**
     * The charset of every text file the app reads and writes.
     */
    val charset: Charset = Charsets.UTF_8
}
