/*
 * Moves stored setting values into the @Setting-annotated fields and single-argument methods of
 * arbitrary objects through reflection. applySettings loads every annotated member of an object
 * from PrefStore "settings", and applySettingsTo pushes one changed SettingObject into the first
 * matching field and method. Both functions then repeat the work on the object's Kotlin companion
 * and finally call onSettingsApplied. Stored values are strings keyed by "category.name" and are
 * parsed by SettingType; a missing key or a failed parse falls back to the member's current or
 * default value.
 */
package unnamed

import android.content.Context
import android.util.Log
import com.daltalin.settings.OnSettingsAppliedListener
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingObject
import com.daltalin.settings.SettingType
import java.io.File
import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Field
import java.lang.reflect.Method

object SettingInjector {

    /**
     * The tag is taken from SettingsModule, so this object's log lines appear under that module's
     * name.
     */
    private val TAG = SettingsModule::class.java.simpleName

    fun applySettings(context: Context, obj: Any) {
        val clazz: Class<*> = obj.javaClass
        // clazz.fields adds inherited public members and declaredFields adds private ones;
        // distinct() removes the public declared members that appear in both lists.
        val fields = (clazz.fields + clazz.declaredFields).distinct()

        for (field in fields) {
            if (!VisibilityChecker.isEnabled(context, field)) {
                continue
            }
            getSettingAnnotation(field) ?: continue
            // The fallback passed to readSetting is the field's own current value, so a missing or
            // unparsable stored value writes the field back unchanged.
            val resolved = resolveValue(context, field, obj)
            field.setAccessible(true)
            field.set(obj, resolved)
        }

        val methods = (clazz.methods + clazz.declaredMethods).distinct()

        for (method in methods) {
            if (!VisibilityChecker.isEnabled(context, method)) {
                continue
            }
            getSettingAnnotation(method) ?: continue
            val resolved = resolveValue(context, method, obj)
            method.setAccessible(true)
            method.invoke(obj, resolved)
        }
        // The companion is processed as an object of its own, so annotated members declared there
        // are loaded the same way before the listener fires.
        findCompanion(clazz)?.run {
            applySettings(context, this)
        }
        if (obj is OnSettingsAppliedListener) {
            obj.onSettingsApplied()
        }
    }

    /**
     * Unlike applySettings, this skips VisibilityChecker and the annotation lookup, relying on
     * setting.matches to pick the member.
     */
    fun applySettingsTo(setting: SettingObject, obj: Any) {
        val clazz: Class<*> = obj.javaClass
        val fields = (clazz.fields + clazz.declaredFields).distinct()

        for (field in fields) {
            if (!setting.matches(field)) {
                continue
            }
            try {
                field.setAccessible(true)
                field.set(obj, setting.getValue())
            } catch (e: Exception) {
                Log.e(TAG, "Couldn't set ${setting.getValue()} on $field", e)
            }
            // Only the first matching field is written, even when that write failed and was
            // logged.
            break
        }

        val methods = (clazz.methods + clazz.declaredMethods).distinct()

        for (method in methods) {
            if (!setting.matches(method)) {
                continue
            }
            try {
                method.setAccessible(true)
                method.invoke(obj, setting.getValue())
            } catch (e: Exception) {
                Log.e(TAG, "Couldn't set ${setting.getValue()} on $method", e)
            }
            break
        }

        findCompanionOf(obj)?.run {
            applySettingsTo(setting, this)
        }
        if (obj is OnSettingsAppliedListener) {
            obj.onSettingsApplied()
        }
    }

    /**
     * Example: a field tabWidth in category "editor" with no explicit name reads key "editor.tab
     * width". Unannotated elements throw.
     */
    fun resolveValue(
            context: Context,
            element: AnnotatedElement,
            instance: Any?
    ): Any {
        val setting = getSettingAnnotation(element)
                ?: throw IllegalArgumentException("$element is not a setting")
        return readSetting(
                context = context,
                path = "${setting.category}.${getSettingPath(element)}",
                type = SettingConverter.toSettingType(getValueType(element)),
                fallback = getSettingValue(element, instance)
        )
    }

    /**
     * The elvis returns inside the argument list exit loadSetting itself, so a setting without a
     * type or a default yields null without reading the store.
     */
    fun loadSetting(context: Context, setting: SettingObject): Any? {
        return readSetting(
                context = context,
                path = setting.getPath(),
                type = setting.getType() ?: return null,
                fallback = setting.getDefaultValue() ?: return null
        )
    }

    fun readSetting(
            context: Context,
            path: String,
            type: SettingType,
            fallback: Any
    ): Any {
        val raw = PrefStore(context, "settings")
                .getString(path, null) ?: return fallback
        return parseValue(raw, type) ?: fallback
    }

    /**
     * field.get(null) reads the static field that holds the companion instance; only declared
     * fields are searched and the first one typed Companion wins.
     */
    fun findCompanion(clazz: Class<*>): Any? {
        for (field in clazz.declaredFields) {
            if (field.type.simpleName == "Companion") {
                return field.get(null)
            }
        }
        return null
    }

    fun findCompanionOf(obj: Any) = findCompanion(obj.javaClass)

    fun getSettingAnnotation(element: AnnotatedElement): Setting? {
        return element.getAnnotation(Setting::class.java)
    }

    /**
     * For a method the value type is its first parameter, so an annotated method with no
     * parameters fails here with an index error.
     */
    fun getValueType(element: AnnotatedElement): Class<*> {
        return when (element) {
            is Field -> element.type
            is Method -> element.parameterTypes[0]
            else -> throw UnsupportedOperationException("${element.javaClass.simpleName} is unsupported")
        }
    }

    fun getSettingPath(element: AnnotatedElement): String {
        val setting = getSettingAnnotation(element)!!
        val manual = setting.name
        if (manual.isNotEmpty()) {
            return manual
        }
        return when (element) {
            is Field -> toSettingName(element.name)
            is Method -> toSettingName(element.name)
            else -> throw UnsupportedOperationException("${element.javaClass.simpleName} is unsupported")
        }
    }

    /**
     * Methods have no readable current value, so for them the default always comes from
     * ValueResolver.
     */
    fun getSettingValue(element: AnnotatedElement, instance: Any?): Any {
        return readRawValue(element, instance)
                ?: ValueResolver.resolveDefault(getSettingAnnotation(element)!!, element)
    }

    /**
     * "12" as INTEGER gives 12, "abc" as INTEGER is caught and gives null, and COLOR is parsed the
     * same way, as a decimal int. BOOLEAN never fails: anything but "true", in any letter case, is
     * false. The throw for unknown types is inside the try, so it also ends as null.
     */
    fun parseValue(value: String, type: SettingType): Any? {
        var result: Any? = value
        try {
            when (type) {
                SettingType.STRING -> {}
                SettingType.INTEGER -> {
                    result = Integer.parseInt(value)
                }
                SettingType.FLOAT -> {
                    result = value.toFloat()
                }
                SettingType.DOUBLE -> {
                    result = value.toDouble()
                }
                SettingType.BOOLEAN -> {
                    result = value.toBoolean()
                }
                SettingType.FILE -> {
                    result = File(value)
                }
                SettingType.COLOR -> {
                    result = Integer.parseInt(value)
                }
                else -> throw IllegalArgumentException("Illegal type passed $type")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            result = null
        }
        return result
    }

    fun readRawValue(element: AnnotatedElement, instance: Any?): Any? {
        var result: Any? = null
        // This runs before the try, so an element that is neither a field nor a method throws here
        // rather than returning null.
        setAccessibleFlag(element, true)
        try {
            when (element) {
                is Field -> {
                    result = element.get(instance)
                }
                is Method -> {}
                else -> throw UnsupportedOperationException("${element.javaClass.simpleName} is unsupported")
            }
        } catch (e: Exception) {

        }
        return result
    }

    fun setAccessibleFlag(element: AnnotatedElement, flag: Boolean) {
        when (element) {
            is Field -> {
                element.setAccessible(flag)
            }
            is Method -> {
                element.setAccessible(flag)
            }
            else -> throw UnsupportedOperationException("${element.javaClass.simpleName} is unsupported")
        }
    }

    /**
     * Strips a leading "set", then turns underscores or camel humps into spaces: "MAX_LINES" gives
     * "max lines", "setTabWidth" gives "Tab width", because the first character keeps its case.
     */
    private fun toSettingName(memberName: String): String {
        var name = memberName
        if (name.startsWith("set")) {
            name = name.substring(3)
        }
        if (name.contains('_')) {
            return name.toLowerCase().replace('_', ' ').trim()
        }
        val builder = StringBuilder()
        val length = name.length
        for (i in 0 until length) {
            val c = name[i]
            if (i > 0 && Character.isUpperCase(c)) {
                builder.append(" ").append(c.toLowerCase())
            } else {
                builder.append(c)
            }
        }
        return builder.toString().trim()
    }
}
