package unnamed

import android.text.Spannable

/**
 * Sets the span over the whole text.
 */
fun Spannable.applySpan(what: Any, flags: Int) = setSpan(what, 0, length, flags)
