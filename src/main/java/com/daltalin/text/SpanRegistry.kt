package com.daltalin.text

import java.util.HashMap

class SpanRegistry {

    private lateinit var spans: HashMap<Int, Any>

    /**
     * Throws UninitializedPropertyAccessException until spans has been assigned.
     */
    val size: Int
        get() = spans.size

    interface SpanRegistryListener

}
