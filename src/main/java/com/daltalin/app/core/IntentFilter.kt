package com.daltalin.app.core

/**
 * What an IntentReceiver's receive() accepts; each empty list accepts anything. Paths are regexes
 * that must match the whole path. Read by IntentManager.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class IntentFilter(
        val actions: Array<String> = [],
        val schemes: Array<String> = [],
        val paths: Array<String> = [],
        val mimeTypes: Array<String> = []
)
