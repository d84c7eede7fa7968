/*
 * Routes intents first to registered in-app receivers, in registration order. Each receiver's
 * filter is read from an annotation on its receive method. Dispatch stops at the first receiver
 * whose filter matches and whose receive returns true. If none takes the intent and launch is set,
 * the intent goes to an external activity, and file URIs are first rewritten through FileManager.
 * Constructing the manager stores it in the context.
 */
package com.daltalin.app.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import com.daltalin.filemanager.FileManager
import unnamed.VisibilityChecker
import java.io.File

class IntentManager(private val context: AppContext) {

    /**
     * Registration order is dispatch priority. A receiver with no entry in filters is offered
     * every intent.
     */
    private val receivers = ArrayList<IntentReceiver>()
    private val filters = HashMap<IntentReceiver, IntentFilter>()

    init {
        context.intentManager= this
    }

    fun register(intentReceiver: IntentReceiver) {
        // Registration is skipped when VisibilityChecker.isEnabled returns false for the
        // receiver's class.
        if (!VisibilityChecker.isEnabled(context, intentReceiver.javaClass))
            return

        // Duplicate registration is ignored, so a receiver never runs twice for one intent.
        if (receivers.contains(intentReceiver))
            return

        receivers += intentReceiver

        // Reads the annotation from the concrete class's receive method. Method annotations are
        // not inherited, so the annotation must be placed on the override.
        val filter = try {
            intentReceiver
                    .javaClass
                    .getMethod("receive", Intent::class.java)
                    .getAnnotation(IntentFilter::class.java)
        } catch (e: NoSuchMethodException) {
            null
        }

        if (filter != null) {
            filters[intentReceiver] = filter
        }
    }

    fun unregister(intentReceiver: IntentReceiver) {
        receivers -= intentReceiver
        filters.remove(intentReceiver)
    }

    fun resolve(action: String, file: File) =
            resolve(action, Uri.fromFile(file))

    fun resolve(action: String, data: Uri) =
            resolve(Intent(action, data))

    /**
     * Never launches anything; it returns only an in-app receiver or null.
     */
    fun resolve(intent: Intent) =
            dispatch(intent, launch = false)

     /**
      * Returns the receiver that handled the intent, PlaceholderReceiver when an activity was
      * started, or null.
      */
     fun dispatch(intent: Intent, launch: Boolean): IntentReceiver? {
        for (receiver in receivers) {
            val filter = filters[receiver]
            if (filter != null && !filter.matches(intent)) continue

            val handled = receiver.receive(intent)
            if (handled) return receiver
        }

        if (!launch) return null

        // An intent explicitly aimed at terminalPackage is never launched externally.
        intent.component?.packageName?.let { packageName ->
            if (packageName == AppContext.terminalPackage) return null
        }

        when (intent.scheme) {
            "file" -> {
                // Works on a copy, leaving the caller's intent unchanged, and swaps the file path
                // for a FileManager URI with read and write grant flags.
                val fileIntent = Intent(intent)

                fileIntent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                )

                fileIntent.data = context
                        .getService(FileManager::class.java)
                        .getUriForFile(File(intent.data!!.path))

                try {
                    context.startActivity(fileIntent)

                    // Tells the caller the intent was handled outside the app; calling receive on
                    // this object throws.
                    return PlaceholderReceiver
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()

                    return null
                }
            }
            else -> {
                try {
                    context.startActivity(intent)

                    return PlaceholderReceiver
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()

                    return null
                }
            }
        }
    }

    /**
     * Each non-empty criterion must match; an empty list accepts anything. For example, path
     * "/sdcard/a.txt" with paths [".*\\.txt"] passes, because Regex matching covers the whole
     * path.
     */
    private fun IntentFilter.matches(intent: Intent): Boolean {
        val action = intent.action
        val data = intent.data
        val scheme = data?.scheme
        val path = data?.path
        // Without an explicit type, the MIME type comes from the data's file extension, e.g. "txt"
        // gives "text/plain".
        val type = intent.type
                ?: data?.let {
                    val extension = FileManager.getExtension(it)

                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                }

        if (actions.isNotEmpty()) {
            if (action == null) {
                return false
            } else if (action !in actions) {
                return false
            }
        }

        if (schemes.isNotEmpty()) {
            if (scheme == null) {
                return false
            } else if (scheme !in schemes) {
                return false
            }
        }

        if (paths.isNotEmpty()) {
            if (path == null) {
                return false
            } else if (paths.none { path.matches(Regex(it)) }) {
                return false
            }
        }

        // When mimeTypes is non-empty, a type that could not be determined fails the match.
        return mimeTypes.isEmpty() || type in mimeTypes
    }

    companion object {
        private val TAG = IntentManager::class.java.simpleName

        // Returned when the intent was handed to an external activity
        object PlaceholderReceiver : IntentReceiver {
            override fun receive(intent: Intent): Boolean {
                throw IllegalArgumentException("This receiver is just a placeholder")
            }
        }
    }
}
