/*
 * Names the kinds of value a setting can be parsed and edited as.
 */
package com.daltalin.settings

/**
 * AUTO takes the type from the setting's member.
 */
enum class SettingType {
    AUTO,
    STRING,
    INTEGER,
    FLOAT,
    DOUBLE,
    BOOLEAN,
    FILE,
    COLOR
}
