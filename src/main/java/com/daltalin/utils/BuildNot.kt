package com.daltalin.utils

/**
 * The packages this is disabled for. Read by VisibilityChecker.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class BuildNot(vararg val packages: String)
