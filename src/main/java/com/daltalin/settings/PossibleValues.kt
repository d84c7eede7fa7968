package com.daltalin.settings

/**
 * The values a setting may take, offered as choices in the settings window.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PossibleValues(
        val strings: Array<String> = [],
        val values: IntArray = []
)
