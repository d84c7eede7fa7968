package com.daltalin.utils

/**
 * Enabled only when the app's BuildConfig.DEBUG equals the value. Read by VisibilityChecker.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Debug(val value: Boolean = true)
