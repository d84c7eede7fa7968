package com.daltalin.utils

/**
 * Disables a class, method or field whatever the other annotations say. Read by VisibilityChecker.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Disabled
