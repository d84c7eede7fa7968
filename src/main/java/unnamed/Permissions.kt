/*
 * Reports whether a permission is granted to the app by delegating to
 * ContextCompat.checkSelfPermission.
 */
package unnamed

import android.content.Context
import androidx.core.content.ContextCompat

object Permissions {

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    fun check(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}
