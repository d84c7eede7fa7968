/*
 * Gives a Spannable exactly one SharedData span, and creates and attaches it the first time it is
 * asked for.
 */
package unnamed

import com.daltalin.text.Spannable

/**
 * Reuses the first SharedData span found, so all callers on one text share a single map.
 */
fun Spannable.sharedData(): SharedData {
    val sharedData = getFirstSpanOfType(SharedData::class.java)

    if (sharedData != null) {
        return sharedData
    }

    val created = SharedData()
    // Attaching the new span lets the next call find it instead of creating another one.
    setSpan(created)
    return created
}
