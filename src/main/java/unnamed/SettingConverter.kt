/*
 * Maps a Java class to the SettingType that stores its values, and throws for any class that has
 * no setting type.
 */
package unnamed

import com.daltalin.settings.SettingType
import java.io.File

/**
 * The setting type of a member's value type.
 */
object SettingConverter {

    /**
     * Both primitive and boxed classes are listed, because reflection reports a plain Int as int
     * but a nullable or generic one as Integer; a Long, for example, throws.
     */
    fun toSettingType(type: Class<*>): SettingType = when (type) {
        Int::class.java, Int::class.javaObjectType -> SettingType.INTEGER
        Boolean::class.java, Boolean::class.javaObjectType -> SettingType.BOOLEAN
        String::class.java -> SettingType.STRING
        Float::class.java, Float::class.javaObjectType -> SettingType.FLOAT
        Double::class.java, Double::class.javaObjectType -> SettingType.DOUBLE
        File::class.java -> SettingType.FILE
        else -> throw IllegalArgumentException("No setting type for $type")
    }
}
