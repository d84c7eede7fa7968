/*
 * Shows an ongoing progress notification for a file copy, cut or delete, and removes it when its
 * own tap intent comes back. showNotification registers this object as an intent receiver, builds
 * a title and an icon from the operation type, and posts the notification under hashCode() as its
 * id. Tapping it starts AppActivity with an intent that carries that same hash, and receive()
 * matches the hash to cancel the notification. cancelNotification unregisters the receiver,
 * removes the notification and sets isCancelled. Each showNotification call posts under the same
 * id, so a later call replaces what is shown.
 */
package com.daltalin.filemanager

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.daltalin.app.core.AppActivity
import com.daltalin.app.core.AppContext
import com.daltalin.app.core.IntentReceiver
import com.qamar.terminal.R
import unnamed.UriChecker

class FileOperationNotif(private val operation: FileOperation) : IntentReceiver {
    private val context: AppContext
    private val notificationManager: NotificationManager

    /**
     * Only cancelNotification sets this, and receive() reaches it after a matching tap; other code
     * can read the flag but cannot set it.
     */
    var isCancelled = false
        private set

    init {
        this.context = operation.appContext
        this.notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun showNotification() {
        // The receiver stays registered until a matching tap intent reaches receive() or the
        // notification is cancelled.
        context.intentManager.register(this)

        val node = operation.currentNode

        // 1 = copy, 2 = cut, 3 = delete
        val text: String
        when (operation.type) {
            // A null current node gives a title such as "Copying ...".
            1 -> text = "Copying " + (node?.name ?: "...")
            2 -> text = "Cutting " + (node?.name ?: "...")
            3 -> text = "Deleting " + (node?.name ?: "...")
            else -> throw IllegalArgumentException("Unknown operation type")
        }

        // Sizes and percent appear only once isTaskDone is true. Until then it is a fixed
        // placeholder.
        val progressText = if (operation.isTaskDone)
            UriChecker.formatSize(operation.processedSize) + " / " +
                    UriChecker.formatSize(operation.totalSize) + " " +
                    operation.percent + "%"
        else
            "Calculating Size"

        val icon: Int
        when (operation.type) {
            1 -> icon = R.drawable.ic_content_copy_white_24dp
            2 -> icon = R.drawable.ic_content_cut_white_24dp
            3 -> icon = R.drawable.ic_delete_white_24dp
            else -> throw IllegalArgumentException("Unknown operation type")
        }

        val intent = Intent(actionShow)
        // The object's hashCode is both the notification id and this extra, so receive() can tell
        // its own tap from another operation's notification.
        intent.putExtra(keyHashCode, hashCode())
        intent.setClassName(context, AppActivity::class.java.name)
        // If AppActivity is already on top of its task, it receives this intent instead of a new
        // instance being created.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        // FLAG_ONE_SHOT lets the pending intent fire only once, and FLAG_IMMUTABLE stops the
        // extras from being changed by the sender.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(context, "FileOperation")
                .setOngoing(true)
                .setWhen(operation.startMillis)
                .setContentTitle(text)
                .setTicker(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setProgress(100, operation.percent, operation.isIndeterminate)

        // On API 24 and higher the progress text goes into the subtext, and older versions show it
        // as content info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            builder.setSubText(progressText)
        else
            builder.setContentInfo(progressText)

        notificationManager.notify(hashCode(), builder.build())
    }

    fun cancelNotification() {
        context.intentManager.unregister(this)
        notificationManager.cancel(hashCode())
        isCancelled = true
    }

    override fun receive(intent: Intent): Boolean {
        // Both the action and the hash must match, and a missing extra reads as 0.
        if (intent.action == actionShow &&
                intent.getIntExtra(keyHashCode, 0) == hashCode()) {
            context.intentManager.unregister(this)
            cancelNotification()
            // Returns true only when this notification's own tap was consumed, and false for any
            // other intent.
            return true
        }
        return false
    }

    companion object {
        /**
         * Every instance shares the action and the extra key, so only the hash extra tells one
         * operation's tap from another's.
         */
        private val actionShow = "com.example.filemanager.action.show"

        private val keyHashCode = "com.example.filemanager.key.hash_code"
    }
}
