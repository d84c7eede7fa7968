/*
 * Exposes a view group's children as a lazy sequence, fetched by index while iterated.
 */
package unnamed

import android.view.View
import android.view.ViewGroup

object ViewGroupUtils {

    fun getChildren(group: ViewGroup): Sequence<View> =
        (0 until group.childCount).asSequence().map { group.getChildAt(it) }
}
