/*
 * Keeps spans in a map keyed by Int and exposes how many it holds.
 */
package com.daltalin.text

import java.util.HashMap

class SpanRegistry {

    private var spans = HashMap<Int, Any>()

    val size: Int
        get() = spans.size

    interface SpanRegistryListener

}
