/*
 * Picks a setting's default from its annotation by the member's value type, converting the raw
 * annotation value where that type needs it.
 */
package unnamed

import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import java.io.File
import java.lang.reflect.AnnotatedElement

/**
 * The annotation default that fits a setting member's value type: defaultInt for numbers and
 * colors, defaultBoolean for booleans, defaultString for text and files.
 */
object ValueResolver {

    fun resolveDefault(setting: Setting, element: AnnotatedElement): Any =
            when (SettingConverter.toSettingType(SettingInjector.getValueType(element))) {
                SettingType.BOOLEAN -> setting.defaultBoolean
                SettingType.STRING -> setting.defaultString
                // FLOAT and DOUBLE widen defaultInt, so 3 becomes 3.0f or 3.0; every type not
                // listed gets the plain Int.
                SettingType.FLOAT -> setting.defaultInt.toFloat()
                SettingType.DOUBLE -> setting.defaultInt.toDouble()
                SettingType.FILE -> File(setting.defaultString)
                else -> setting.defaultInt
            }
}
