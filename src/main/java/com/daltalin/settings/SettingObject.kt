/*
 * Builds a tree of settings by reflecting over classes and services for @Setting members, grouping
 * them by the dot-separated category. Values load lazily through SettingInjector on first read.
 * setValue writes them back through PrefStore and then tells the root's listeners.
 */
package com.daltalin.settings

import android.content.Context
import java.lang.reflect.AnnotatedElement
import unnamed.PrefStore
import unnamed.SettingConverter
import unnamed.SettingInjector
import unnamed.VisibilityChecker

/**
 * A node of the settings tree: the root, a group (one part of a category such as "Editor.Java") or
 * a setting (a field or setter marked @Setting). A setting's value is stored as text in PrefStore
 * "settings" under its path "<category>.<name>"; until one is stored its default applies.
 * Listeners added to the root hear of every change.
 */
class SettingObject private constructor(
        private val context: Context,
        private val name: String,
        private val parent: SettingObject?,
        private val path: String,
        private val element: AnnotatedElement?,
        private val defaultValue: Any?
) : Comparable<SettingObject> {

    /**
     * The root: no name, path, parent or element, so it counts as a group.
     */
    constructor(context: Context) : this(context, "", null, "", null, null)

    interface OnSettingChangedListener {
        fun onSettingChanged(setting: SettingObject)
    }

    private val children = ArrayList<SettingObject>()
    private val listeners = ArrayList<OnSettingChangedListener>()
    /**
     * Cached parsed value; loaded records that a load or a set happened, so a loaded null isn't
     * read again.
     */
    private var value: Any? = null
    private var loaded = false

    /**
     * Read through SettingInjector on every access; null for groups.
     */
    private val annotation: Setting?
        get() = element?.let { SettingInjector.getSettingAnnotation(it) }

    fun getName(): CharSequence = name

    fun getParent(): SettingObject? = parent

    fun getChildren(): MutableList<SettingObject> = children

    fun isGroup(): Boolean = element == null

    fun getPath(): String = path

    fun getDefaultValue(): Any? = defaultValue

    fun getType(): SettingType? {
        val setting = annotation ?: return null
        if (setting.type != SettingType.AUTO) return setting.type
        // AUTO falls back on the member's value type, as SettingConverter maps it.
        return SettingConverter.toSettingType(SettingInjector.getValueType(element!!))
    }

    /**
     * The choices of a @PossibleValues setting: its strings, else its numbers; null without any.
     */
    fun getOptions(): List<Any>? {
        val possible = element?.getAnnotation(PossibleValues::class.java) ?: return null
        // Strings win when both arrays are given.
        if (possible.strings.isNotEmpty()) return possible.strings.toList()
        return if (possible.values.isNotEmpty()) possible.values.toList() else null
    }

    fun getValue(): Any? {
        // Groups never load and always read null.
        if (!isGroup() && !loaded) {
            value = SettingInjector.loadSetting(context, this)
            loaded = true
        }
        return value
    }

    /**
     * Stores the value's text and keeps it parsed to the setting's type. Text that does not parse
     * changes nothing.
     */
    fun setValue(newValue: Any?) {
        // Groups have no type and are ignored; a null newValue becomes the text "null".
        val type = getType() ?: return
        val text = newValue.toString()
        // The elvis return happens before the assignment, so text that doesn't parse leaves both
        // the cached value and the stored text untouched.
        value = SettingInjector.parseValue(text, type) ?: return
        loaded = true
        PrefStore(context, "settings").apply {
            // The text is stored as given, not rebuilt from the parsed value.
            putString(path, text)
            save()
        }
        // Only the root's listeners are called, whichever node changed; listeners added on other
        // nodes are not reached from here.
        var root = this
        while (root.parent != null) root = root.parent!!
        for (listener in root.listeners) listener.onSettingChanged(this)
    }

    fun addListener(listener: OnSettingChangedListener) {
        listeners += listener
    }

    /**
     * Adds the settings of a service, whose fields give the defaults.
     */
    fun addService(service: Any) = addSettings(service.javaClass, service)

    /**
     * Adds the settings of a class that VisibilityChecker enables, with the annotations' defaults.
     */
    fun addClass(clazz: Class<*>) {
        if (VisibilityChecker.isEnabled(context, clazz)) addSettings(clazz, null)
    }

    private fun addSettings(clazz: Class<*>, instance: Any?) {
        // Takes public members, inherited ones included, plus all declared ones; distinct drops
        // those that appear in both lists. Fields come first, so a field wins over a setter that
        // maps to the same name.
        val elements = (clazz.fields + clazz.declaredFields).distinct() + (clazz.methods + clazz.declaredMethods).distinct()
        for (element in elements) {
            val setting = SettingInjector.getSettingAnnotation(element) ?: continue
            if (!VisibilityChecker.isEnabled(context, element)) continue

            var group = this
            // Category "Editor.Java" creates or reuses group "Editor" (path "Editor") and, below
            // it, "Java" (path "Editor.Java"). Empty parts are skipped, so an empty category puts
            // the setting directly under this node.
            for (part in setting.category.split('.').filter { it.isNotEmpty() }) {
                group = group.child(part) ?: SettingObject(context, part, group,
                        if (group.parent == null) part else "${group.path}.$part", null, null).also { group.children += it }
            }
            val name = SettingInjector.getSettingPath(element)
            // The first member with a given name in a group wins; later ones are skipped.
            if (group.child(name) == null) {
                group.children += SettingObject(context, name, group, "${setting.category}.$name", element,
                        SettingInjector.getSettingValue(element, instance))
            }
        }
    }

    private fun child(name: String): SettingObject? = children.find { it.name == name }

    fun find(path: String): SettingObject? {
        // Searches depth-first in child order; the root matches an empty path.
        if (this.path == path) return this
        for (child in children) child.find(path)?.let { return it }
        return null
    }

    /**
     * True when the element is a setting stored under this setting's path.
     */
    fun matches(element: AnnotatedElement): Boolean {
        if (isGroup()) return false
        val setting = SettingInjector.getSettingAnnotation(element) ?: return false
        return "${setting.category}.${SettingInjector.getSettingPath(element)}" == path
    }

    /**
     * True when every setting below has a value.
     */
    fun isConfigured(): Boolean = if (isGroup()) children.all { it.isConfigured() } else getValue() != null

    /**
     * By the annotation's order (groups count 0), then by name.
     */
    override fun compareTo(other: SettingObject): Int =
            compareValuesBy(this, other, { it.annotation?.order ?: 0 }, { it.name })
}
