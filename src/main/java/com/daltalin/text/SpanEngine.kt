/*
 * Holds a span registry and reports in toString how many spans that registry contains.
 */
package com.daltalin.text

class SpanEngine : SpanRegistry.SpanRegistryListener {

    private var spanRegistry = SpanRegistry()

    companion object {
        private val TAG = SpanEngine::class.java.simpleName
    }

    override fun toString(): String {
        return "${javaClass.simpleName}(${spanRegistry.size})"
    }

}
