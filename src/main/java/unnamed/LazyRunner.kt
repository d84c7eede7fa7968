/*
 * Forwards deferred blocks, toasts and messages unchanged to Clock, so callers reach those
 * services through this object.
 */
package unnamed

import android.content.Context

/**
 * Deferred work and short messages, done by [Clock].
 */
object LazyRunner {

    fun runLater(block: () -> Unit) = Clock.runLater(block)

    fun showToast(context: Context, message: String) = Clock.showToast(context, message)

    fun showMessage(context: Context, message: String) = Clock.showMessage(context, message)
}
