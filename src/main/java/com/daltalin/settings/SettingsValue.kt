/*
 * Marker annotation with no members, kept at runtime so reflection can find it.
 */
package com.daltalin.settings

@Retention(AnnotationRetention.RUNTIME)
annotation class SettingsValue
