package com.daltalin.text

class SpanEngine : SpanRegistry.SpanRegistryListener {

    private lateinit var spanRegistry: SpanRegistry

    companion object {
        private val TAG = SpanEngine::class.java.simpleName
    }

    override fun toString(): String {
        // Reading size before spanRegistry is assigned throws
        // UninitializedPropertyAccessException.
        return "${javaClass.simpleName}(${spanRegistry.size})"
    }

}
