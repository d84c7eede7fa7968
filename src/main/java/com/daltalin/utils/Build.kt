package com.daltalin.utils

/**
 * The packages this is enabled for; none means every package. Read by VisibilityChecker.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Build(vararg val packages: String)
