package com.daltalin.settings

/**
 * Marks a setter or field as a setting stored under "<category>.<name>". An empty name is derived
 * from the member's name; the default that fits the member's type is used until a value is set.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Setting(
        val category: String = "",
        val name: String = "",
        val type: SettingType = SettingType.AUTO,
        val order: Int = 0,
        val defaultInt: Int = 0,
        val defaultBoolean: Boolean = false,
        val defaultString: String = ""
)
